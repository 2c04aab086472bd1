/*
 * Lists the topics of one category. Its id arrives as the "cateId" argument or defaults to an
 * empty string. initView stores it as clsId before initData hands the recycler, refresh and state
 * layouts to TopicVM's binding.
 */
package com.jalbetia.laiyiju.frag

import android.widget.TextView
import com.lxj.androidktx.base.PagerLazyFragment
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.vertical
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.adapter.TopicAdapter
import com.jalbetia.laiyiju.global.Const
import com.jalbetia.laiyiju.vm.TopicVM
import kotlinx.android.synthetic.main.refresh.*

class TopicListFragment : PagerLazyFragment() {

    val topicVM by lazy { getVM<TopicVM>() }
    val cateId by lazy { arguments?.getString("cateId") ?: "" }

    override fun getLayoutId(): Int = R.layout.refresh

    override fun initView() {

        stateLayout.findViewById<TextView>(R.id.text).text = "暂无话题"

        topicVM.clsId = cateId
        // With no item animator, item updates redraw without animation.
        recyclerView.itemAnimator = null
        recyclerView.vertical().divider(Const.ListDivider).adapter =
            TopicAdapter(topicVM.listData.value!!, frag = this)
    }

    override fun initData() {
        topicVM.bindRecyclerView(this, recyclerView, smartRefresh, stateLayout)
    }

}
