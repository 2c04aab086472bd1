/*
 * Renders chat rows for messages the current user sent and shows their send status. isThisType
 * claims a message when its sender equals ImVM.myId(). bind first hands the shared list, view
 * models, holder and position to processMsg for the row's content, then overlays the status: a
 * progress view while sending, or a failure icon that resends the same message through MsgSender
 * when tapped.
 */
package com.jalbetia.laiyiju.adapter

import android.view.View
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.invisible
import com.lxj.androidktx.core.visible
import com.lxj.easyadapter.ItemDelegate
import com.lxj.easyadapter.ViewHolder
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.vm.GiftVM
import com.jalbetia.laiyiju.vm.im.ImVM
import com.jalbetia.laiyiju.vm.im.MsgSender
import com.jalbetia.laiyiju.vm.im.MsgVM
import com.jalbetia.laiyiju.vm.im.bean.MessageWrapper
import com.tencent.imsdk.TIMMessageStatus

class RightChatItem(
    var list: ArrayList<MessageWrapper>,
    var msgVM: MsgVM,
    var giftVM: GiftVM
) : ItemDelegate<MessageWrapper> {
    override fun bind(holder: ViewHolder, t: MessageWrapper, position: Int) {
        processMsg(msgVM, giftVM, list, holder, t, position)


        // Both indicators are hidden first because ViewHolders are recycled: a row reused from a
        // failed message would otherwise keep its icon. Any status other than Sending or SendFail
        // leaves both hidden.
        holder.getView<View>(R.id.progress).invisible()
        holder.getView<View>(R.id.ivStatus).invisible()
        when (t.status) {
            TIMMessageStatus.Sending.status -> {
                holder.getView<View>(R.id.progress).visible()
            }
            TIMMessageStatus.SendFail.status -> {

                holder.getView<View>(R.id.ivStatus).visible()
                // The last argument is true only when the message has no group ID, and the
                // original message object is sent again as it is.
                holder.getView<View>(R.id.ivStatus).click {
                    //重发
                    MsgSender.sendMsg(
                        t.timMessage,
                        t.timMessage.userID,
                        t.timMessage.groupID,
                        t.timMessage.groupID.isNullOrEmpty()
                    )
                }
            }
        }
    }

    override fun isThisType(t: MessageWrapper, position: Int): Boolean =
        t.timMessage.sender == ImVM.myId()

    override fun getLayoutId() = R.layout.adapter_right_chat

}
