/*
 * Recharge screen with a two-tab bar linked to a pager. Each page is a RechargeFragment, and the
 * pages differ only by their "type" argument, "gold" or "diamond". The right title icon opens
 * customer service, and initData calls SystemVM.getConvert.
 */
package com.jalbetia.laiyiju.act.my

import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import com.lxj.androidktx.core.bindFragment
import com.lxj.androidktx.widget.TabBar
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.BaseTitleActivity
import com.jalbetia.laiyiju.frag.RechargeFragment
import com.jalbetia.laiyiju.global.Util
import com.jalbetia.laiyiju.vm.SystemVM

/**
 * Description: 充值
 */
class RechargeActivity : BaseTitleActivity() {

    override fun getBodyLayout() = R.layout.activity_recharge

    override fun initView() {
        super.initView()
        setupTitleBar("充值", rightImg = R.mipmap.kefu_icon)
        // The tab order here must match the fragment order below, since the pager links them by
        // position.
        findViewById<TabBar>(R.id.tabRecharge)
            .setTabs(
                listOf(
                    TabBar.Tab("金币", R.mipmap.ic_indicator_none, R.mipmap.ic_indicator_selected),
                    TabBar.Tab("钻石", R.mipmap.ic_indicator_none, R.mipmap.ic_indicator_selected)
                )
            ) { true }

        val vp = findViewById<ViewPager>(R.id.pager)
        vp.bindFragment(
            supportFragmentManager, listOf(
                RechargeFragment().apply {
                    arguments = Bundle().apply {
                        putString("type", "gold")
                    }
                },
                RechargeFragment().apply {
                    arguments = Bundle().apply {
                        putString("type", "diamond")
                    }
                }
            )
        )
        // Linking happens only after the pager has both fragments bound.
        findViewById<TabBar>(R.id.tabRecharge).setupWithViewPager(vp)
    }

    override fun onRightClick() = Util.callKefu(this)

    override fun initData() {
        SystemVM.getConvert()
    }
}
