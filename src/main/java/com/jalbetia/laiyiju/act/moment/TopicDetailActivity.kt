/*
 * Shows one topic's page: its header, a join or exit button, and the list of moments posted under
 * it. initView tells MomentVM to use the topic scene for this topicId and builds the adapter on
 * its list. initData binds that list to the refresh and state views, observes TopicVM's join, exit
 * and detail results through one shared loading popup, then asks for the detail. A scroll listener
 * restyles the top bar.
 */
package com.jalbetia.laiyiju.act.moment

import android.content.Intent
import android.graphics.Color
import android.view.View
import com.blankj.utilcode.util.AdaptScreenUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.base.AdaptActivity
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.color
import com.lxj.androidktx.core.disableItemChangeAnimation
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.toBundle
import com.lxj.androidktx.core.vertical
import com.lxj.xpopup.XPopup
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.adapter.MomentAdapter
import com.jalbetia.laiyiju.global.Const
import com.jalbetia.laiyiju.global.EventAction
import com.jalbetia.laiyiju.pop.ConfirmPopup
import com.jalbetia.laiyiju.vm.FriendApiVM
import com.jalbetia.laiyiju.vm.MomentVM
import com.jalbetia.laiyiju.vm.ReportVM
import com.jalbetia.laiyiju.vm.TopicVM
import kotlinx.android.synthetic.main.activity_topic_detail.*

class TopicDetailActivity : AdaptActivity() {

    val friendApiVM by lazy { getVM(FriendApiVM::class.java) }
    val reportVM by lazy { getVM(ReportVM::class.java) }
    val momentVM by lazy { getVM(MomentVM::class.java) }
    val topicVM by lazy { getVM(TopicVM::class.java) }
    // Read from the "id" extra and may be null if the extra is absent; it is passed unchanged to
    // both view models.
    val topicId by lazy { intent.getStringExtra("id") }
    val loadingPopupView by lazy { XPopup.Builder(this).dismissOnTouchOutside(false).asLoading() }

    override fun getLayoutId(): Int = R.layout.activity_topic_detail

    override fun initView() {
        ivBack.click { finish() }

        momentVM.scene = MomentVM.TopicScene
        momentVM.topicId = topicId

        // The button starts as "join" and is changed only by a successful join or exit result; the
        // loaded topic detail is not checked for membership.
        setupJoin(false)

        // Switch the top bar to an opaque style once the header has been scrolled past
        scrollView.setOnScrollChangeListener(View.OnScrollChangeListener { _, _, scrollY, _, _ ->
            if (scrollY > AdaptScreenUtils.pt2Px(180f)) {
                // Past 180pt (converted to pixels) of scroll, the bar turns white with a 1px
                // divider and dark icon and title; otherwise it stays transparent with white icon
                // and title.
                llTop.setLineSize(AdaptScreenUtils.pt2Px(1f))
                llTop.setBackgroundColor(Color.WHITE)
                llTop.setBottomLineColor(Const.ListDivider)
                ivBack.setImageResource(R.mipmap.ic_back)
                tvTitle.setTextColor(color(R.color.first_text))
            } else {
                llTop.setLineSize(0)
                llTop.setBottomLineColor(Color.TRANSPARENT)
                llTop.setBackgroundColor(Color.TRANSPARENT)
                ivBack.setImageResource(R.mipmap.ic_back_white)
                tvTitle.setTextColor(Color.WHITE)
            }
        })

        rvMoment.disableItemChangeAnimation()
        // listData.value must already be non-null here, or the !! throws.
        rvMoment.vertical().divider(Const.ListDivider)
            .adapter = MomentAdapter(momentVM.listData.value!!, momentVM.scene, this, friendApiVM, momentVM, reportVM)
    }

    fun setupJoin(isJoin: Boolean) {
        btnJoin.apply {
            if (!isJoin) {
                text = "+ 加入"
                mSolid = color(R.color.yellow)
                mStroke = color(R.color.yellow)
                setTextColor(color(R.color.first_text))
                click { topicVM.joinTopic(topicId) }
            } else {
                text = "退出"
                mSolid = Color.TRANSPARENT
                setTextColor(Color.WHITE)
                mStroke = Color.WHITE
                click {
                    // Exiting needs a confirmation; unjoinTopic runs only when the popup's
                    // callback fires.
                    XPopup.Builder(this@TopicDetailActivity).asCustom(ConfirmPopup(this@TopicDetailActivity, "确定要退出话题吗?") {
                        topicVM.unjoinTopic(topicId)
                    }).show()
                }
            }
        }
    }

    override fun initData() {
        momentVM.bindRecyclerView(this, rvMoment, smartRefresh, stateLayout)

        // After a successful join, a RefreshTopics event with a null payload is posted so other
        // observers can reload their topic lists.
        loadingPopupView.observeState(this, topicVM.joinResult, onSuccess = {
            setupJoin(true)
            LiveEventBus.get<Any>(EventAction.RefreshTopics).post(null)
        })

        loadingPopupView.observeState(this, topicVM.unJoinResult, onSuccess = {
            setupJoin(false)
        })

        // The header is filled from topicVM.topicDetail. The submit button gets its handler only
        // after the detail arrives, and it carries that topic object to PubMomentActivity.
        loadingPopupView.observeState(this, topicVM.topicDetail, onSuccess = {
            val topic = topicVM.topicDetail.value ?: return@observeState
            avatar.load(topic.urls, R.mipmap.def_avatar_round)
            name.text = "#${topic.name}#"
            tvNum.text = "${topic.momentCnt}动态"
            desc.text = "${topic.desc}"
            tvTitle.text = "#${topic.name}#"

            tvSubmit.click {
                Intent(this@TopicDetailActivity, PubMomentActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // toBundle is force-unwrapped, so a null bundle would throw here.
                    putExtras(arrayOf("topic" to topic).toBundle()!!)
                }.run { startActivity(this) }
            }
        })

        // The request is sent last, after every observer is registered.
        topicVM.getTopicDetail(topicId)
    }
}
