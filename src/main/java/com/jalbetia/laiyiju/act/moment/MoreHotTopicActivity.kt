/*
 * Shows the hot-topic list with ranking order shown. TopicAdapter is built on
 * topicVM.limitHotTopicData. The state layout watches that LiveData and refreshes the whole
 * adapter on success. A RefreshTopics event, or opening the screen, asks the VM to reload.
 */
package com.jalbetia.laiyiju.act.moment

import androidx.lifecycle.Observer
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.vertical
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.BaseTitleActivity
import com.jalbetia.laiyiju.adapter.TopicAdapter
import com.jalbetia.laiyiju.global.Const
import com.jalbetia.laiyiju.global.EventAction
import com.jalbetia.laiyiju.vm.TopicVM
import kotlinx.android.synthetic.main.list.*

/**
 * 热门话题
 */
class MoreHotTopicActivity : BaseTitleActivity() {
    val topicVM by lazy { getVM<TopicVM>() }
    override fun getBodyLayout() = R.layout.list

    override fun initView() {
        super.initView()
        setupTitleBar("热门话题")
    }

    override fun initData() {
        // With no item animator, the full notifyDataSetChanged refreshes redraw rows without
        // change animations.
        rv.itemAnimator = null
        rv.vertical().divider(Const.ListDivider).setAdapter(TopicAdapter(topicVM.limitHotTopicData.value!!, this, showOrder = true))
        stateLayout?.observeState(this, topicVM.limitHotTopicData, onSuccess = {
            rv.adapter?.notifyDataSetChanged()
        })
        // Any RefreshTopics event received while this activity is active reloads the list with the
        // same flag as the first load.
        LiveEventBus.get<Any>(EventAction.RefreshTopics).observe(this, Observer<Any> {
            topicVM.getLimitHotTopics(true)
        })
        // The first load is requested only after the adapter and observers are in place.
        topicVM.getLimitHotTopics(true)
    }

}
