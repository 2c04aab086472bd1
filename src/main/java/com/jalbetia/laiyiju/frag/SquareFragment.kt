/*
 * Shows the public moments feed in a lazily loaded pager page. initView puts MomentVM into
 * OpenScene and attaches a MomentAdapter built from the view model's list and the friend and
 * report view models. initData hands the list, refresh and state layouts to
 * MomentVM.bindRecyclerView. It also listens for newly published moments, which scroll the feed
 * back to the top and reload it.
 */
package com.jalbetia.laiyiju.frag

import android.graphics.Color
import androidx.recyclerview.widget.RecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.base.PagerLazyFragment
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.vertical
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.adapter.MomentAdapter
import com.jalbetia.laiyiju.global.EventAction
import com.jalbetia.laiyiju.vm.FriendApiVM
import com.jalbetia.laiyiju.vm.MomentVM
import com.jalbetia.laiyiju.vm.ReportVM

class SquareFragment : PagerLazyFragment() {

    override fun getLayoutId(): Int  = R.layout.refresh

    override fun initView() {
        // The scene must be set before the adapter is created, because the adapter receives
        // momentVM.scene's value at construction.
        momentVM.scene = MomentVM.OpenScene
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            ?.itemAnimator = null
        // listData must already hold a list here. The adapter is given that same list object.
        val data = momentVM.listData.value!!
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .vertical()
            .divider(Color.parseColor("#F8F6F2"))
            .adapter = MomentAdapter(data,momentVM.scene,activity!!,friendApiVM,momentVM,reportVM)
    }

    val momentVM by lazy { getVM<MomentVM>() }

    val friendApiVM by lazy { getVM<FriendApiVM>() }

    val reportVM by lazy { getVM<ReportVM>() }
    override fun initData() {
        momentVM.bindRecyclerView(this,requireView().findViewById(R.id.recyclerView),requireView().findViewById(R.id.smartRefresh),requireView().findViewById(R.id.stateLayout))

        // When a moment is published, the feed jumps to the top and momentVM.refresh reloads it,
        // so the new post can appear.
        LiveEventBus.get<Any>(EventAction.PubMoment).observe(this){
            requireView().findViewById<RecyclerView>(R.id.recyclerView).smoothScrollToPosition(0)
            momentVM.refresh()
        }
    }
}
