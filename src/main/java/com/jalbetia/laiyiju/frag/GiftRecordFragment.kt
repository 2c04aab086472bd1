/*
 * Lists gift records from DaoJuVM in a refreshable list. initView adds top padding and binds an
 * adapter to the VM's listData. initData observes daojuList on the StateLayout so that success
 * notifies the adapter of the R.id.rv view. It also hands the recyclerView, the SmartRefreshLayout
 * and the StateLayout to bindRecyclerView. Because initView already reads daoJuVM, the lazy VM is
 * created there rather than in initData.
 */
package com.jalbetia.laiyiju.frag

import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.AdaptScreenUtils
import com.lxj.androidktx.base.PagerLazyFragment
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.vertical
import com.lxj.statelayout.StateLayout
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.global.Const
import com.jalbetia.laiyiju.vm.DaoJuVM
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class GiftRecordFragment : PagerLazyFragment() {
    override fun getLayoutId(): Int = R.layout.refresh
    override fun initView() {
        // Only the top edge gets padding, 12pt converted to pixels.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setPadding(0,AdaptScreenUtils.pt2Px(12f),0,0)

        // Rows are separated by a 1pt divider in Const.ListDivider. listData.value must be
        // non-null, because the !! throws otherwise.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).vertical().divider(Const.ListDivider, AdaptScreenUtils.pt2Px(1f)).bindData(
            daoJuVM.listData.value!!,
            R.layout.adapter_gift
        ) { holder, record, pos ->
            holder.getView<ImageView>(R.id.image).load(record.sUrls, isCircle = true, isCenterCrop = true)
            // The date string is shown unchanged.
            holder.getView<TextView>(R.id.date).text = record.dDate
            holder.getView<TextView>(R.id.price).text ="x"+ record.nNum
            // The title joins displayType and sTagNick with spaces, then the count with 个 and
            // nPropDesc, so nNum 2 yields "… 2个…".
            holder.getView<TextView>(R.id.title).text = "${record.displayType} ${record.sTagNick} ${record.nNum}个${record.nPropDesc}"
        }

    }
    val daoJuVM by lazy {
        getVM<DaoJuVM>()
    }
    override fun initData() {
        // 绑定View与ViewModel的数据，实现状态响应
        val stateLayout = requireView().findViewById<StateLayout>(R.id.stateLayout)
        // On success the adapter is asked to redraw. The safe calls mean nothing happens if no
        // R.id.rv view exists or it has no adapter yet.
        stateLayout.observeState(this,daoJuVM.daojuList, onSuccess = {
            requireView().findViewById<RecyclerView>(R.id.rv)?.apply {
                adapter?.notifyDataSetChanged()
            }
        })

        // 绑定RecyclerView
        daoJuVM.bindRecyclerView(this,requireView().findViewById<RecyclerView>(R.id.recyclerView),requireView().findViewById<SmartRefreshLayout>(R.id.smartRefresh),requireView().findViewById<StateLayout>(R.id.stateLayout))
    }

}
