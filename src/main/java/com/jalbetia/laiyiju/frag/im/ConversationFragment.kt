/*
 * Shows the IM conversation list in a RecyclerView bound once to the list held by ConversationVM.
 * Each row draws a single avatar for one-to-one chats or a grid of member avatars for groups. Rows
 * also grey pinned conversations and show the last message, time and unread count. Observers on
 * the conversation data and on the group avatar map redraw the whole list and switch between empty
 * and content states. initData attaches those observers before asking ConversationVM and
 * GroupAvatarVM to load.
 */
package com.jalbetia.laiyiju.frag.im

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import com.jaeger.ninegridimageview.NineGridImageView
import com.lxj.androidktx.base.StateFragment
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.setup
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.core.visible
import com.lxj.xpopup.XPopup
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.im.ChatActivity
import com.jalbetia.laiyiju.global.Const
import com.jalbetia.laiyiju.vm.im.ConversationVM
import com.jalbetia.laiyiju.vm.im.GroupAvatarVM
import com.jalbetia.laiyiju.vm.im.TopConversationVM
import com.jalbetia.laiyiju.vm.im.getDisplayAvatar
import com.jalbetia.laiyiju.vm.im.getDisplayName
import com.jalbetia.laiyiju.vm.im.getDisplayTime
import com.jalbetia.laiyiju.vm.im.getDisplayType
import com.jalbetia.laiyiju.vm.im.getUnreadNum
import com.jalbetia.laiyiju.vm.im.isC2CMsg
import kotlinx.android.synthetic.main.list.*

/**
 * 消息: the conversation list, pinned ones first. Tap opens the chat, long press pins or deletes.
 */
class ConversationFragment : StateFragment() {

    val conversationVM by lazy { getVM(ConversationVM::class.java) }

    override fun getLayoutId() = R.layout.list

    override fun initView() {
        // The value must be non-null here. The observers below never rebind and only call
        // notifyDataSetChanged, so the adapter keeps showing this list object.
        rv.vertical().divider(Const.ListDivider).bindData(conversationVM.conversationData.value!!, R.layout.adapter_conversation) { holder, t, _ ->
            if (t.isC2CMsg()) {
                holder.getView<ImageView>(R.id.ivAvatar).load(t.getDisplayAvatar(), R.mipmap.def_avatar, isCircle = true)
                holder.getView<View>(R.id.ivAvatar).visible()
                holder.getView<View>(R.id.cardView).gone()
            } else {
                holder.getView<View>(R.id.ivAvatar).gone()
                holder.getView<View>(R.id.cardView).visible()
                // A group with no loaded avatars gets an empty grid until the avatar map changes
                // and the observer redraws the list.
                holder.getView<NineGridImageView<String>>(R.id.nineGrid).setup(GroupAvatarVM.groupMemberAvatars.value!![t.groupID] ?: arrayListOf())
            }
            // Read when the row is bound, so the long-press menu text and action use the pin state
            // at bind time, not at the moment of the press.
            val isTop = TopConversationVM.isTop(t.conversationID)
            holder.itemView.setBackgroundColor(Color.parseColor(if (isTop) "#F7F7F7" else "#FFFFFF"))
            holder.getView<TextView>(R.id.tvName).text = t.getDisplayName()
            holder.getView<TextView>(R.id.tvMsg).text = t.lastMessage?.getDisplayType() ?: ""
            // A conversation without a last message shows neither text nor time.
            holder.getView<TextView>(R.id.tvTime).text = if (t.lastMessage == null) "" else t.getDisplayTime()
            holder.getView<TextView>(R.id.tvUnread).apply {
                text = t.getUnreadNum()
                if (t.unreadCount > 0) visible() else gone()
            }
            holder.itemView.click {
                // One-to-one chats open by userID and groups by groupID, with the flag telling
                // ChatActivity which kind it is.
                ChatActivity.start(if (t.isC2CMsg()) t.userID else t.groupID, t.isC2CMsg())
            }
            holder.itemView.setOnLongClickListener {
                XPopup.Builder(context).atView(it)
                    .asAttachList(arrayOf(if (isTop) "取消置顶" else "置顶", "删除会话"), null) { position, _ ->
                        when (position) {
                            // Position 0 toggles the pin; the only other item, position 1, deletes
                            // the conversation.
                            0 -> if (isTop) TopConversationVM.cancelTop(t.conversationID) else TopConversationVM.setTop(t.conversationID)
                            else -> conversationVM.deleteConversation(t.conversationID)
                        }
                    }.show()
                // Returning true consumes the long press, so the click listener doesn't also fire.
                true
            }
        }
    }

    override fun initData() {
        GroupAvatarVM.groupMemberAvatars.observe(this, Observer {
            rv.adapter?.notifyDataSetChanged()
        }, true)
        conversationVM.conversationData.observe(this, Observer {
            // A null or empty list shows the empty state; any entry shows the content.
            if (it.isNullOrEmpty()) stateLayout?.showEmpty() else stateLayout?.showContent()
            rv.adapter?.notifyDataSetChanged()
        }, true)
        // The observers are attached before loading starts, so the first results reach them.
        conversationVM.init(this)
        GroupAvatarVM.load()
    }
}
