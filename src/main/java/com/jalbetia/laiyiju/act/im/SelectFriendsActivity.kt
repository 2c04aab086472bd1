/*
 * Shows FriendListFragment in check mode under a title asking whom to mention, and closes itself
 * when a SelectFriends event arrives on LiveEventBus.
 */
package com.jalbetia.laiyiju.act.im

import androidx.lifecycle.Observer
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.core.replace
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.BaseTitleActivity
import com.jalbetia.laiyiju.frag.im.FriendListFragment
import com.jalbetia.laiyiju.global.EventAction

class SelectFriendsActivity  : BaseTitleActivity() {
    override fun getBodyLayout(): Int {
        return R.layout.frag_container
    }

    override fun initView() {
        super.initView()
        setupTitleBar("选择要提及的人", showLine = false)
    }

    override fun initData() {
        replace(R.id.fragContainer, FriendListFragment(), "isCheckMode" to true)
        // This activity does not read the event's payload; it only finishes.
        LiveEventBus.get<Any>(EventAction.SelectFriends).observe(this, Observer {
            finish()
        })
    }
}
