/*
 * Shows the user's topic area, a short hot-topic list and a moment feed on one StateFragment.
 * initView builds the adapters straight over the view models' current LiveData lists, so those
 * lists must already hold values. initData then observes the hot-topic data, listens for
 * RefreshTopics bus events, starts the first hot-topic request and binds the moment feed. Both the
 * feed adapter and momentVM use MyTopicScene.
 */
package com.jalbetia.laiyiju.frag

import android.content.Intent
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayoutManager
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.base.StateFragment
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.core.visible
import com.lxj.androidktx.widget.ShapeTextView
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.moment.MoreHotTopicActivity
import com.jalbetia.laiyiju.adapter.MomentAdapter
import com.jalbetia.laiyiju.adapter.TopicAdapter
import com.jalbetia.laiyiju.global.Const
import com.jalbetia.laiyiju.global.EventAction
import com.jalbetia.laiyiju.vm.FriendApiVM
import com.jalbetia.laiyiju.vm.MomentVM
import com.jalbetia.laiyiju.vm.ReportVM
import com.jalbetia.laiyiju.vm.TopicVM
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class HotTopicFragment : StateFragment() {
    /**
     * Each view model is fetched through getVM on first access rather than at construction.
     */
    val topicVM by lazy { getVM<TopicVM>() }
    val momentVM by lazy { getVM<MomentVM>() }
    val friendApiVM by lazy { getVM<FriendApiVM>() }
    val reportVM by lazy { getVM<ReportVM>() }

    override fun getLayoutId(): Int = R.layout.fragment_hot_topics
    override fun initView() {
        // Retry from the state layout reruns the same hot-topic request as initData, with the same
        // false argument.
        stateLayout?.config(
            emptyLayoutId = R.layout.layout_empty,
            retry = { topicVM.getLimitHotTopics(false) })
        // rvMyTopic gets only a flexbox layout manager here, and no adapter is attached in this
        // class.
        view!!.findViewById<RecyclerView>(R.id.rvMyTopic).layoutManager = FlexboxLayoutManager(context)
        // TopicAdapter wraps the list currently held by limitHotTopicData, so onDataChange only
        // needs notifyDataSetChanged. The !! means limitHotTopicData must already have a value.
        view!!.findViewById<RecyclerView>(R.id.rvHotTopics)
            .also { it.itemAnimator = null }
            .vertical()
            .divider(Const.ListDivider)
            .adapter = TopicAdapter(topicVM.limitHotTopicData.value!!,  frag = this, showOrder = true)

        // momentVM.scene is set before initData binds the feed, and it matches the scene passed to
        // MomentAdapter below.
        momentVM.scene = MomentVM.MyTopicScene

        view!!.findViewById<RecyclerView>(R.id.recyclerView)
            .also { it.itemAnimator = null }
            .vertical()
            .divider(Const.ListDivider)
            .adapter = MomentAdapter(momentVM.listData.value!!,MomentVM.MyTopicScene,
            activity!!, friendApiVM, momentVM, reportVM)
        // Opens the full hot-topic screen.
        view!!.findViewById<ShapeTextView>(R.id.tvMoreHot).click {
            startActivity(Intent(activity, MoreHotTopicActivity::class.java))
        }
    }

    override fun initData() {
        // The "more" button shows only while there are three or more hot topics.
        stateLayout?.observeState(
            this,
            topicVM.limitHotTopicData,
            onDataChange = {
                view!!.findViewById<RecyclerView>(R.id.rvHotTopics).adapter?.notifyDataSetChanged()
                // Fewer than three hot topics: nothing more to show
                if (topicVM.limitHotTopicData.value!!.size < 3) view!!.findViewById<ShapeTextView>(R.id.tvMoreHot).gone()
                else view!!.findViewById<ShapeTextView>(R.id.tvMoreHot).visible()
            }
        )

        // A RefreshTopics event with any payload re-requests the hot topics while this fragment's
        // lifecycle is active.
        LiveEventBus.get<Any>(EventAction.RefreshTopics).observe(this, Observer<Any?> {
            topicVM.getLimitHotTopics(false)
        })
        // This is the first load. Its result comes back through limitHotTopicData to the observer
        // above.
        topicVM.getLimitHotTopics(false)
        // Pull-to-refresh is turned off for this screen as soon as the list is bound, which already emits once.
        momentVM.bindRecyclerView(
            this,
            rv = view!!.findViewById(R.id.recyclerView),
            smartRefresh = view!!.findViewById(R.id.smartRefresh),
            stateLayout = stateLayout,
            onDataUpdate = {
                view!!.findViewById<SmartRefreshLayout>(R.id.smartRefresh).setEnableRefresh(false)
            }
        )
    }
}
