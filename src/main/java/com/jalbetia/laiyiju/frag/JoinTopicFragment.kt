/*
 * Lists topics from MyTopicVM on a lazily loaded pager page. initView sets the empty-state text
 * and puts a TopicAdapter, with its exit option on, over the view model's current list. initData
 * reloads the list on RefreshTopics events and hands loading, pull-to-refresh and state switching
 * to bindRecyclerView.
 */
package com.jalbetia.laiyiju.frag

import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.base.PagerLazyFragment
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.vertical
import com.lxj.statelayout.StateLayout
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.adapter.TopicAdapter
import com.jalbetia.laiyiju.global.Const
import com.jalbetia.laiyiju.global.EventAction
import com.jalbetia.laiyiju.vm.MyTopicVM

class JoinTopicFragment : PagerLazyFragment() {
    val topicVM by lazy { getVM<MyTopicVM>() }

    override fun getLayoutId(): Int = R.layout.refresh
    override fun initView() {
        // The text view is looked up inside the StateLayout, so this message replaces the empty
        // text that the layout shows.
        view!!.findViewById<StateLayout>(R.id.stateLayout).findViewById<TextView>(R.id.text).text = "暂无参与的话题"
        // The !! on listData.value means the view model's list must exist before the view is
        // built.
        view!!.findViewById<RecyclerView>(R.id.recyclerView)
            .also { it.itemAnimator = null }
            .vertical()
            .divider(Const.ListDivider)
            .adapter = TopicAdapter(topicVM.listData.value!!, frag = this, isShowExit = true)
    }

    override fun initData() {
        // HotTopicFragment also listens for RefreshTopics, so one event reloads both lists.
        LiveEventBus.get<Any>(EventAction.RefreshTopics).observe(this, Observer<Any?> {
            topicVM.refresh()
        })
        // This binding connects the RecyclerView, SmartRefreshLayout and StateLayout from the
        // refresh layout to topicVM.
        topicVM.bindRecyclerView(
            this,
            rv = view!!.findViewById(R.id.recyclerView),
            smartRefresh = view!!.findViewById(R.id.smartRefresh),
            stateLayout = view!!.findViewById(R.id.stateLayout)
        )
    }
}
