/*
 * Shows a four-page pager under a tab bar. initView gives the TabBar its tabs, binds the ViewPager
 * to four child fragments through the child fragment manager, and then links the bar to the pager
 * so that tabs and pages follow each other.
 */
package com.jalbetia.laiyiju.frag

import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import com.lxj.androidktx.base.PagerLazyFragment
import com.lxj.androidktx.core.bindFragment
import com.lxj.androidktx.widget.TabBar
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.frag.im.FriendListFragment
import com.jalbetia.laiyiju.frag.im.GroupFragment

class HaoYouFragment : PagerLazyFragment() {

    /**
     * The order here must match the fragment list in initView, because tab i is linked to page i.
     */
    val tabs = listOf(
        TabBar.Tab("好友", R.mipmap.ic_indicator_none, R.mipmap.ic_indicator_selected),
        TabBar.Tab("关注", R.mipmap.ic_indicator_none, R.mipmap.ic_indicator_selected),
        TabBar.Tab("粉丝", R.mipmap.ic_indicator_none, R.mipmap.ic_indicator_selected),
        TabBar.Tab("群组", R.mipmap.ic_indicator_none, R.mipmap.ic_indicator_selected),
    )
    override fun getLayoutId(): Int = R.layout.fragment_haoyou

    override fun onResume() {
        super.onResume()
    }

    override fun initView() {
        view!!.findViewById<TabBar>(R.id.haoyouTab).setTabs(tabs)
        // The second and third pages are both FocusOrFansFragment, told apart only by the isFocus
        // argument: true, then false.
        view!!.findViewById<ViewPager>(R.id.haoyouPager).bindFragment(childFragmentManager, listOf(
            FriendListFragment(),
            FocusOrFansFragment().apply { arguments = Bundle().apply { putBoolean("isFocus", true) } },
            FocusOrFansFragment().apply { arguments = Bundle().apply { putBoolean("isFocus", false) } },
            GroupFragment(),
        ))
        // There are four pages, so a limit of four keeps every page alive once it has been
        // created.
        view!!.findViewById<ViewPager>(R.id.haoyouPager).offscreenPageLimit = 4

        view!!.findViewById<TabBar>(R.id.haoyouTab).setupWithViewPager(view!!.findViewById<ViewPager>(R.id.haoyouPager))
    }

    override fun initData() {
    }

}
