/*
 * Shows the moment feed in a pull-to-refresh list. Rows are built by MomentAdapter, and loading,
 * paging and state switching are left to momentVM.bindRecyclerView. Publishing a moment triggers a
 * refresh.
 */
package com.jalbetia.laiyiju.frag

import android.graphics.Color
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
import kotlinx.android.synthetic.main.refresh.*

class MomentFragment: PagerLazyFragment() {

    val momentVM by lazy { getVM(MomentVM::class.java) }

    val friendApiVM by lazy { getVM(FriendApiVM::class.java) }

    val reportVM by lazy { getVM(ReportVM::class.java) }

    override fun getLayoutId() = R.layout.refresh

    override fun initView() {
        // With no item animator, rows update without change animations.
        recyclerView.itemAnimator = null
        // The !! on listData and activity throws if either is null when the view is built.
        recyclerView.vertical().divider(Color.parseColor("#F8F6F2")).adapter = MomentAdapter(momentVM.listData.value!!, MomentVM.CircleScene, activity!!, friendApiVM, momentVM, reportVM)
    }

    override fun initData() {
        // Any PubMoment event reloads the feed.
        LiveEventBus.get<Any>(EventAction.PubMoment).observe(this){
            momentVM.refresh()
        }
        momentVM.bindRecyclerView(this, recyclerView, smartRefresh, stateLayout)
    }
}
