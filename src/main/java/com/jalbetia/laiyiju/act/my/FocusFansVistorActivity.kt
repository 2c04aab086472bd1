/*
 * Shows three swipeable pages with a tab bar: two FocusOrFansFragment lists, one with isFocus true
 * and one with it false, and then a VisitorFragment. The pager is bound first, the tabs are linked
 * to it, and then the page chosen by the caller's "index" extra is selected.
 */
package com.jalbetia.laiyiju.act.my

import android.os.Bundle
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import com.lxj.androidktx.base.AdaptActivity
import com.lxj.androidktx.core.bindFragment
import com.lxj.androidktx.core.click
import com.lxj.androidktx.widget.TabBar
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.frag.FocusOrFansFragment
import com.jalbetia.laiyiju.frag.VisitorFragment

class FocusFansVistorActivity : AdaptActivity() {

    val tabList = listOf(
        TabBar.Tab("关注", R.mipmap.ic_indicator_none, R.mipmap.ic_indicator_selected),
        TabBar.Tab("粉丝", R.mipmap.ic_indicator_none, R.mipmap.ic_indicator_selected),
        TabBar.Tab("访客", R.mipmap.ic_indicator_none, R.mipmap.ic_indicator_selected))

    override fun initData() {
    }

    override fun initView() {
        // The index follows the fragment order below: 0 is isFocus=true, 1 is isFocus=false, and 2
        // is visitors. The default is 0.
        val index = intent.getIntExtra("index", 0)
        findViewById<TabBar>(R.id.tabs).setTabs(tabList)
        findViewById<ViewPager>(R.id.pager)
            .bindFragment(supportFragmentManager, listOf(
                FocusOrFansFragment().apply { arguments = Bundle().apply { putBoolean("isFocus", true) } },
                FocusOrFansFragment().apply { arguments = Bundle().apply { putBoolean("isFocus", false) } },
                VisitorFragment()
            ))
        // A limit of 3 keeps all pages alive, so switching tabs does not recreate a fragment.
        findViewById<ViewPager>(R.id.pager).offscreenPageLimit = 3
        findViewById<TabBar>(R.id.tabs).setupWithViewPager(findViewById<ViewPager>(R.id.pager))
        // This is set after binding, so the pager already has its pages when the item is selected.
        findViewById<ViewPager>(R.id.pager).currentItem = index
        findViewById<ImageView>(R.id.ivBack).click { finish() }
    }

    override fun getLayoutId() = R.layout.activity_focus_fans_vistor
}
