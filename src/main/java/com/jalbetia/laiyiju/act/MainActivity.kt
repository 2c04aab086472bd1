/*
 * Hosts the four main tabs in a pager tied to a tab bar. On creation and after every LoginSuccess
 * event it reloads the notify settings and the user. It also shows the unread message count on the
 * messages tab, starts location, and may show the youth-mode tip. An "index" extra can choose the
 * tab both at launch and when a running instance gets a new intent.
 */
package com.jalbetia.laiyiju.act

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.base.AdaptActivity
import com.lxj.androidktx.core.bindFragment
import com.lxj.androidktx.widget.NoScrollViewPager
import com.lxj.androidktx.widget.TabBar
import com.lxj.xpopup.XPopup
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.frag.FindFragment
import com.jalbetia.laiyiju.frag.HomeFragment
import com.jalbetia.laiyiju.frag.MyFragment
import com.jalbetia.laiyiju.frag.im.ImFragment
import com.jalbetia.laiyiju.global.EventAction
import com.jalbetia.laiyiju.pop.ChildModeHomeTipPopup
import com.jalbetia.laiyiju.vm.AppVM
import com.jalbetia.laiyiju.vm.LocationVM
import com.jalbetia.laiyiju.vm.NotifyConfigVM
import com.jalbetia.laiyiju.vm.im.ImVM

/**
 * Tabs: 0 home, 1 find, 2 messages, 3 mine; the "index" extra (number or text) picks one.
 */
class MainActivity : AdaptActivity() {
    override fun getLayoutId() = R.layout.activity_main

    override fun initView() {
        findViewById<NoScrollViewPager>(R.id.mainPager).apply {
            bindFragment(supportFragmentManager, listOf(HomeFragment(), FindFragment(), ImFragment(), MyFragment()))
            // A limit of 4 with four pages keeps every tab's fragment once it is created, so
            // switching tabs doesn't rebuild them.
            offscreenPageLimit = 4
        }
        findViewById<TabBar>(R.id.mainTab).apply {
            setTabs(listOf(TabBar.Tab("首页"), TabBar.Tab("发现"), TabBar.Tab("消息"), TabBar.Tab("我的")))
            setupWithViewPager(this@MainActivity.findViewById(R.id.mainPager))
        }
        selectTab(intent)
    }

    override fun initData() {
        start()
        LiveEventBus.get<Any>(EventAction.LoginSuccess).observe(this, Observer { start() })
        ImVM.unReadCount.observe(this, Observer {
            findViewById<TextView>(R.id.tvMsgUnread).apply {
                // Counts from 100 up read "99+": 150 gives "99+", 7 gives "7", and zero hides the
                // badge.
                text = if (it < 100) it.toString() else "99+"
                visibility = if (it > 0) View.VISIBLE else View.GONE
            }
        })
        LocationVM.init()
        // Also true while userData has no value yet, so the tip shows then too.
        if (AppVM.userData.value?.nYouthModel != 1) {
            XPopup.Builder(this).asCustom(ChildModeHomeTipPopup(this)).show()
        }
    }

    // the user, socket and notify settings are loaded at start and again after each login
    private fun start() {
        NotifyConfigVM.getNotifyConfig()
        AppVM.getUser()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the new extras.
        setIntent(intent)
        selectTab(intent)
    }

    private fun selectTab(intent: Intent) {
        // The extra may be an Int or a String: 3 and "3" both give tab 3. "abc" or an absent extra
        // leaves the tab unchanged.
        intent.extras?.get("index")?.toString()?.toIntOrNull()?.let {
            findViewById<NoScrollViewPager>(R.id.mainPager).currentItem = it
        }
    }
}
