/*
 * Shows the user's items as a three-column grid fed by DaoJuVM. initData first ties the
 * StateLayout to daojuList and only then asks the VM for the list. Each time that state reports
 * success, the RecyclerView gets padding, a layout manager and an adapter built on daojuList's
 * current value.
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
import com.jalbetia.laiyiju.vm.DaoJuVM

class DaoJuFragment : PagerLazyFragment() {
    override fun getLayoutId(): Int = R.layout.list

    override fun initView() {

    }
    /**
     * Created lazily on first access, which happens in initData once the view exists.
     */
    val daoJuVM by lazy {
        getVM<DaoJuVM>()
    }
    override fun initData() {
        // Step 1，绑定UI和ViewModel，实现列表状态的响应
        val stateLayout = requireView().findViewById<StateLayout>(R.id.stateLayout)
        // onSuccess rebuilds the grid and adapter every time it fires, and it relies on
        // daojuList.value being non-null at that point, because the !! throws otherwise.
        stateLayout.observeState(this, daoJuVM.daojuList, onSuccess = {
            val padding = AdaptScreenUtils.pt2Px(8f)
            requireView().findViewById<RecyclerView>(R.id.rv).setPadding(padding,padding,padding,padding)
            // Step 2，给RecyclerView设置数据
            requireView().findViewById<RecyclerView>(R.id.rv).vertical(3)
                .divider(size = 0)
                .bindData(daoJuVM.daojuList.value!!,R.layout.adapter_xunzhang){
                        // Each cell shows a center-cropped image with 16pt rounded corners.
                        holder, daoJu, position ->
                    holder.getView<ImageView>(R.id.image).load(daoJu.sUrls, isCenterCrop = true, roundRadius = AdaptScreenUtils.pt2Px(16f))
                    // Count is prefixed with "x", so nNum 3 shows "x3".
                    holder.getView<TextView>(R.id.count).text = "x"+daoJu.nNum
                    // A null name shows as empty text.
                    holder.getView<TextView>(R.id.name).text = daoJu.sName?:""
                }

        })

        // 获取道具列表
        daoJuVM.getDaoJuList()

    }
}
