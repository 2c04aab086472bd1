/*
 * Shows either the users being followed or the followers, chosen by the "isFocus" argument,
 * through UserListVM. initView picks the empty layout and the VM scene, then binds the adapter to
 * the VM's listData list. initData hands the RecyclerView, SmartRefreshLayout and StateLayout to
 * bindRecyclerView. Its callback rewrites the count header from userListVM.total.
 */
package com.jalbetia.laiyiju.frag

import android.widget.ImageView
import android.widget.TextView
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lxj.androidktx.base.PagerLazyFragment
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.vertical
import com.lxj.statelayout.StateLayout
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.vm.UserListVM
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class FocusOrFansFragment : PagerLazyFragment() {

    override fun getLayoutId(): Int = R.layout.fragment_focus_or_fans

    /**
     * A missing arguments bundle or a missing key both give false, which selects the fans list.
     */
    val isFocus by lazy { arguments?.getBoolean("isFocus", false) ?: false }
    val userListVM by lazy { getVM<UserListVM>() }
    override fun initView() {
        // 设置空布局
        requireView().findViewById<StateLayout>(R.id.stateLayout)?.config(
           emptyLayoutId = if(isFocus) R.layout.layout_empty_focus else  R.layout.layout_empty_fans
        )
        //设置数据场景
        userListVM.scene = if (isFocus) UserListVM.FocusList else UserListVM.FansList

        // The adapter holds listData.value, which must be non-null because the !! throws
        // otherwise.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).vertical().divider().bindData(
            userListVM.listData.value!!,
            R.layout.adapter_focus_or_fans
        ) { holder, user, pos ->
            holder.getView<ImageView>(R.id.image).load(user.sPhoto, R.mipmap.def_avatar, isCircle = true, isCenterCrop = true, isCrossFade = true)
            // Name and member badge come from helpers on the user item.
            holder.getView<TextView>(R.id.name).text = user.getDisplayName()
            holder.getView<ImageView>(R.id.member).setImageResource(user.getMemberIcon())
            holder.getView<View>(R.id.tvState)
        }

    }

    override fun initData() {
        // 绑定RecyclerView
        userListVM.bindRecyclerView(
            this,
            requireView().findViewById<RecyclerView>(R.id.recyclerView),
            requireView().findViewById<SmartRefreshLayout>(R.id.smartRefresh),
            requireView().findViewById<StateLayout>(R.id.stateLayout)
        ){
            // With isFocus true and total 12 the header reads "我的关注(12)"; with isFocus false it
            // reads "我的粉丝(12)".
            requireView().findViewById<TextView>(R.id.tvCount).text = "我的"+ (if(isFocus) "关注" else "粉丝")+"("+userListVM.total+")"
        }
    }

}
