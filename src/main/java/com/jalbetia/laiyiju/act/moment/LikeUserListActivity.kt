/*
 * Shows the users who liked one moment in a pull-to-refresh list. The moment id comes from the
 * intent and is handed to UserVM in initView. initData then binds the VM's list to the
 * RecyclerView and passes the refresh and state views to the VM, with a callback that puts the
 * VM's total into the title.
 */
package com.jalbetia.laiyiju.act.moment

import android.widget.ImageView
import android.widget.TextView
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.startActivity
import com.lxj.androidktx.core.vertical
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.BaseTitleActivity
import com.jalbetia.laiyiju.vm.SimpleUserInfo
import com.jalbetia.laiyiju.vm.UserVM
import kotlinx.android.synthetic.main.refresh.*

/**
 * Description: 动态点赞用户列表
 */
class LikeUserListActivity : BaseTitleActivity() {
    val userVM by lazy { getVM<UserVM>() }
    override fun getBodyLayout() = R.layout.refresh

    // Read lazily from the "momentId" extra, so it is null when the extra is absent.
    val momentId by lazy { intent.getStringExtra("momentId") }

    override fun initView() {
        super.initView()
        setupTitleBar("点赞榜")
        userVM.momentId = momentId
    }

    override fun initData() {
        // The adapter is built on the VM's current list value, and the `!!` throws if listData
        // holds no value yet.
        recyclerView.vertical().bindData<SimpleUserInfo>(userVM.listData.value!!, R.layout.adapter_like_user_list) { holder, item, _ ->
            holder.getView<ImageView>(R.id.headImg).load(item.headImg, R.mipmap.def_avatar, isCircle = true)
            holder.getView<ImageView>(R.id.memberIcon).setImageResource(item.getMemberIcon())
            holder.getView<TextView>(R.id.nickName).text = item.userNickname
            holder.getView<TextView>(R.id.nickName).setTextColor(item.getNameColor())
            holder.itemView.click {
                // The uid is passed as a string under the "uid" key.
                startActivity<PersonalCenterActivity>("uid" to item.uid.toString())
            }
        }
        // The callback rewrites the title with the VM's total, so a total of 12 gives "点赞榜(12)".
        userVM.bindRecyclerView(this, recyclerView, smartRefresh, stateLayout) {
            setupTitleBar("点赞榜(${userVM.total})")
        }
    }


}
