/*
 * Hosts three tabs over a pager of MomentFragment, SquareFragment and TopicFragment, plus a
 * publish button. initView sets the tabs, binds the fragments, then links the tab bar to the
 * pager. Tabs and pages are matched by list position, so the first tab, 朋友圈, shows MomentFragment.
 */
package com.jalbetia.laiyiju.frag

import android.content.Intent
import com.lxj.androidktx.base.PagerLazyFragment
import com.lxj.androidktx.core.bindFragment
import com.lxj.androidktx.core.click
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.androidktx.widget.TabBar
import com.lxj.androidktx.widget.pager.SuperViewPager
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.moment.PubMomentActivity

class FindFragment : PagerLazyFragment() {

    /**
     * All three tabs share the same unselected and selected indicator icons.
     */
    val tabs = listOf(
        TabBar.Tab("朋友圈",R.mipmap.ic_indicator_none, R.mipmap.ic_indicator_selected),
        TabBar.Tab("广场",R.mipmap.ic_indicator_none, R.mipmap.ic_indicator_selected),
        TabBar.Tab("话题",R.mipmap.ic_indicator_none, R.mipmap.ic_indicator_selected))

    override fun getLayoutId(): Int  = R.layout.fragment_find

    override fun initView() {
        requireView().findViewById<TabBar>(R.id.tabFind).setTabs(tabs)

        // childFragmentManager keeps the pages nested inside this fragment.
        requireView().findViewById<SuperViewPager>(R.id.findPager).bindFragment(childFragmentManager,
            listOf(MomentFragment(),SquareFragment(),TopicFragment())
        )
        // The link is made after the pager already has its fragments.
        requireView().findViewById<TabBar>(R.id.tabFind).setupWithViewPager(requireView().findViewById<SuperViewPager>(R.id.findPager))
        //发布
        requireView().findViewById<ShapeTextView>(R.id.btnFabu).click {
            // The publish button opens PubMomentActivity.
            startActivity(Intent(activity, PubMomentActivity::class.java))
        }
    }

    override fun initData() {
    }

}
