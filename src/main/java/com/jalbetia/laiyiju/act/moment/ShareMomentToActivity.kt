/*
 * Lets the user pick a chat target to share a moment with. The pager has tabs for recent contacts
 * and friends, plus groups when the user is online, each created with shareMode set. A
 * SelectShareMomentTo event carries a ShareToTargetInfo. The activity answers it with a
 * ShareMomentPopup, and that popup's callback opens ChatActivity with the moment packed as
 * ImMomentData.
 */
package com.jalbetia.laiyiju.act.moment

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.core.bindFragment
import com.lxj.androidktx.core.startActivity
import com.lxj.xpopup.XPopup
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.BaseTitleActivity
import com.jalbetia.laiyiju.act.im.ChatActivity
import com.jalbetia.laiyiju.frag.LatestContactFragment
import com.jalbetia.laiyiju.frag.im.FriendListFragment
import com.jalbetia.laiyiju.frag.im.GroupFragment
import com.jalbetia.laiyiju.global.EventAction
import com.jalbetia.laiyiju.pop.ShareMomentPopup
import com.jalbetia.laiyiju.vm.Moment
import com.jalbetia.laiyiju.vm.SystemVM
import com.jalbetia.laiyiju.vm.custommsg.ImMomentData
import kotlinx.android.synthetic.main.activity_share_moment_to.*

/**
 * Description: 分享动态到
 */
class ShareMomentToActivity : BaseTitleActivity() {
    override fun getBodyLayout() = R.layout.activity_share_moment_to
    // The extra must be a Moment. If it is missing or of another type, the first access throws
    // IllegalArgumentException.
    val moment by lazy { intent.getSerializableExtra("moment") as? Moment ?: throw IllegalArgumentException("moment不能为空") }
    override fun initView() {
        super.initView()
        setupTitleBar("分享到")
        val fragments = arrayListOf<Fragment>(LatestContactFragment(), FriendListFragment().apply {
            arguments = Bundle().apply { putBoolean("shareMode", true) }
        })
        val titles = arrayListOf("最近联系", "好友")
        // The group tab is added only when checkOnline is exactly true. False or null leaves two
        // tabs. Each fragment and its title are appended together, so the two lists stay the same
        // length.
        if (SystemVM.checkOnline.value == true) {
            fragments.add(GroupFragment().apply {
                arguments = Bundle().apply { putBoolean("shareMode", true) }
            })
            titles.add("群组")
        }
        pager.bindFragment(supportFragmentManager, fragments, titles)
        tabLayout.setupWithViewPager(pager)
        // A limit of 4 is more than the three pages at most, so every tab page is kept alive.
        pager.offscreenPageLimit = 4
    }

    override fun initData() {
        LiveEventBus.get<Any>(EventAction.SelectShareMomentTo).observe(this, Observer<Any> {
            // The payload is cast to ShareToTargetInfo, so any other event type throws
            // ClassCastException here.
            it as ShareToTargetInfo
            XPopup.Builder(this)
                .asCustom(ShareMomentPopup(this, moment, it, {
                    //跳转聊天页面
                    val cover = if (moment.urls.isNullOrEmpty()) "" else moment.urls!![0]
                    // The cover is the moment's first URL, or an empty string when urls is null or
                    // empty. It is sent with the moment's id and content to the chat screen.
                    startActivity<ChatActivity>(
                        "targetId" to it.targetId,
                        "isC2C" to it.isC2C,
                        "momentData" to ImMomentData(moment.id.toString(), cover, moment.content.toString())
                    )
                })).show()
        })
    }
}
