/*
 * Lists visitors through UserListVM in its VisitorList scene. onConfigStateLayout installs a
 * visitor-specific empty layout and its text. initView sets the scene and binds rows to
 * userListVM.listData's list. initData then hands the recycler, refresh and state layouts to the
 * view model.
 */
package com.jalbetia.laiyiju.frag

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lxj.androidktx.base.StateFragment
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.vertical
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.vm.UserListVM
import kotlinx.android.synthetic.main.fragment_visitor.*

class VisitorFragment : StateFragment() {

    val userListVM by lazy { getVM<UserListVM>()}

    override fun getLayoutId(): Int = R.layout.fragment_visitor

    override fun onConfigStateLayout() {
        super.onConfigStateLayout()
        stateLayout?.config(emptyLayoutId = R.layout.layout_empty_visitor)
        // Safe calls skip setting the text when there is no state layout or it lacks a text view.
        stateLayout?.findViewById<TextView>(R.id.text)?.run {
            text = "暂无访客"
        }
    }

    override fun initView() {
        userListVM.scene = UserListVM.VisitorList
        // Each row shows a circular, center-cropped avatar with a default placeholder, the display
        // name and the member icon.
        recyclerView.vertical().divider().bindData(userListVM.listData.value!!, R.layout.adapter_focus_or_fans){ holder, t, position ->
            holder.getView<ImageView>(R.id.image).load(t.sPhoto, R.mipmap.def_avatar, isCircle = true, isCenterCrop = true)
            holder.getView<TextView>(R.id.name).text = t.getDisplayName()
            holder.getView<ImageView>(R.id.member).setImageResource(t.getMemberIcon())
            holder.getView<View>(R.id.tvState)
        }
    }


    override fun initData() {
        userListVM.bindRecyclerView(this, recyclerView, smartRefresh, stateLayout)
    }
}
