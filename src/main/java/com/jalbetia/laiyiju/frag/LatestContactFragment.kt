/*
 * Shows recent IM conversations as a list of share targets for a moment. Each row shows a round
 * avatar for one-to-one chats, or a nine-grid of member avatars for groups. Tapping a row posts a
 * ShareToTargetInfo on the SelectShareMomentTo bus channel. The rows are bound in initView, and
 * initData then redraws them whenever group avatars or conversations change.
 */
package com.jalbetia.laiyiju.frag

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import com.jaeger.ninegridimageview.NineGridImageView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.base.StateFragment
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.postDelay
import com.lxj.androidktx.core.setup
import com.lxj.androidktx.core.toBitmap
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.core.visible
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.moment.ShareToTargetInfo
import com.jalbetia.laiyiju.global.Const
import com.jalbetia.laiyiju.global.EventAction
import com.jalbetia.laiyiju.vm.im.ConversationVM
import com.jalbetia.laiyiju.vm.im.GroupAvatarVM
import com.jalbetia.laiyiju.vm.im.isC2CMsg
import com.tencent.imsdk.v2.V2TIMConversation
import kotlinx.android.synthetic.main.list.*

class LatestContactFragment: StateFragment() {

    val conversationVM by lazy { getVM(ConversationVM::class.java) }

    override fun getLayoutId() = R.layout.list

    override fun initView() {
        // The adapter is built from conversationData's current value. The !! throws if the view
        // model has no list yet when the view is created.
        rv.vertical().divider(Const.ListDivider).bindData(conversationVM.conversationData.value!!, R.layout.adapter_latest_contact){ holder, t, position ->
            if(t.isC2CMsg()) {
                holder.getView<ImageView>(R.id.imageView).load(t.faceUrl, R.mipmap.def_avatar, isCircle = true)
                holder.getView<View>(R.id.imageView).visible()
                holder.getView<View>(R.id.cardView).gone()
            }else {
                holder.getView<View>(R.id.imageView).gone()
                // A group whose member avatars have not loaded yet gets an empty list, so the grid
                // is set up with only the default avatar resource.
                val imageList = GroupAvatarVM.groupMemberAvatars.value!![t.groupID] ?: arrayListOf()
                holder.getView<View>(R.id.cardView).visible()
                holder.getView<NineGridImageView<String>>(R.id.nineGrid).setup(imageList, defResId = R.mipmap.def_avatar)
            }
            holder.getView<TextView>(R.id.tvName).text = t.showName

            holder.itemView.click {
                val isC2C = t.type == V2TIMConversation.V2TIM_C2C
                // The target id is userID for one-to-one chats and groupID otherwise. The bitmap
                // is a snapshot of whichever avatar view this row made visible: imageView or
                // cardView.
                LiveEventBus.get<Any>(EventAction.SelectShareMomentTo).post(ShareToTargetInfo(isC2C, if(isC2C) t.userID else t.groupID, if(isC2C) holder.getView<View>(R.id.imageView).toBitmap() else holder.getView<View>(R.id.cardView).toBitmap(), t.showName))
            }
        }
    }

    override fun initData() {
        // Group avatars can arrive after the rows are drawn, so each change redraws every row to
        // refill the nine-grids.
        GroupAvatarVM.groupMemberAvatars.observe(this, Observer {
            rv.adapter?.notifyDataSetChanged()
        }, true)
        //延迟显示最近联系人
        postDelay(500L){
            // The first emission swaps the state layout to content. Later emissions only redraw
            // the rows.
            conversationVM.conversationData.observe(this, Observer {
                stateLayout?.showContent()
                rv.adapter?.notifyDataSetChanged()
            }, true)
            // init is called only after the observer above is attached, and both run inside the
            // 500 ms delay.
            conversationVM.init(this)
        }
    }
}
