/*
 * Shows a titled screen with two tabs, each backed by a lazily loaded fragment: DaoJuFragment and
 * then GiftRecordFragment. The tabs are set before the pager is bound, and they are linked to the
 * pager only after it has its fragments.
 */
package com.jalbetia.laiyiju.act.my

import androidx.viewpager.widget.ViewPager
import com.lxj.androidktx.base.PagerLazyFragment
import com.lxj.androidktx.core.bindFragment
import com.lxj.androidktx.widget.TabBar
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.BaseTitleActivity
import com.jalbetia.laiyiju.frag.DaoJuFragment
import com.jalbetia.laiyiju.frag.GiftRecordFragment

class KuFangActivity : BaseTitleActivity() {

    /**
     * Tab order must match the fragment order in initView, because the tab bar selects pages by
     * position.
     */
    val tabs = listOf(
        TabBar.Tab("道具", R.mipmap.ic_indicator_none, R.mipmap.ic_indicator_selected),
        TabBar.Tab("礼物", R.mipmap.ic_indicator_none, R.mipmap.ic_indicator_selected)
    )

    override fun getBodyLayout() = R.layout.activity_kufang

    override fun initView() {
        super.initView()
        setupTitleBar("库房")
        findViewById<TabBar>(R.id.tabbar).setTabs(tabs)
        findViewById<ViewPager>(R.id.pager).bindFragment(supportFragmentManager, listOf<PagerLazyFragment>(
            DaoJuFragment(),
            GiftRecordFragment()
        ))
        findViewById<TabBar>(R.id.tabbar).setupWithViewPager(findViewById<ViewPager>(R.id.pager))
    }

    override fun initData() {
    }

}
