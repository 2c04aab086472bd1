/*
 * Shows topic categories as swipeable tabs. initData asks TopicVM for categories. On success, the
 * observer puts a fixed JoinTopicFragment tab first, then one TopicListFragment per category with
 * its id under "cateId", and binds the pager and tab strip. The empty layout's retry repeats the
 * same request.
 */
package com.jalbetia.laiyiju.frag

import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.transition.ChangeBounds
import androidx.transition.Fade
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import com.lxj.androidktx.base.StateFragment
import com.lxj.androidktx.core.bindFragment
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.observeState
import com.lxj.xpopup.XPopup
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.vm.TopicVM
import kotlinx.android.synthetic.main.fragment_topic.*

class TopicFragment : StateFragment() {

    val topicVM by lazy { getVM<TopicVM>() }

    override fun getLayoutId(): Int = R.layout.fragment_topic

    override fun initView() {

        stateLayout?.config(emptyLayoutId = R.layout.layout_empty, retry = {
            topicVM.getTopicCates()
        })
        // Titles and fragments stay index-aligned: entry 0 is the fixed tab, and entry n+1 is
        // category n.
        stateLayout!!.observeState(this, topicVM.topicCateData, onSuccess = {
            val titles = arrayListOf("参与")
            val fragments = arrayListOf<Fragment>(JoinTopicFragment())
            topicVM.topicCateData.value!!.forEach {
                titles.add(it.name)
                fragments.add(TopicListFragment().apply {
                    arguments = Bundle().apply {
                        putString("cateId", "${it.id}")
                    }
                })
            }
            pager.offscreenPageLimit = titles.size
            pager.bindFragment(childFragmentManager, fragments, titles)
            slidingTabLayout.setViewPager(pager, titles.toTypedArray())
        })

        llTips.click {
            // The transition starts on the parent before gone() so the parent animates the layout
            // change, timed to XPopup's animation duration.
            TransitionManager.beginDelayedTransition(
                llTips.parent as ViewGroup,
                TransitionSet().setDuration(XPopup.getAnimationDuration().toLong()).addTransition(Fade())
                    .addTransition(ChangeBounds())
            )
            llTips.gone()
        }

    }

    override fun initData() {
        topicVM.getTopicCates()
    }
}
