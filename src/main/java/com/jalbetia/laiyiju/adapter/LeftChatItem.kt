/*
 * Delegate for the left-side chat row: a message uses this layout when its sender is not the
 * current user from ImVM.myId(). Binding passes the holder, the message, its position, the shared
 * list, MsgVM and GiftVM to processMsg.
 */
package com.jalbetia.laiyiju.adapter

import com.lxj.easyadapter.ItemDelegate
import com.lxj.easyadapter.ViewHolder
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.vm.GiftVM
import com.jalbetia.laiyiju.vm.im.ImVM
import com.jalbetia.laiyiju.vm.im.MsgVM
import com.jalbetia.laiyiju.vm.im.bean.MessageWrapper

class LeftChatItem(
    var list: ArrayList<MessageWrapper>,
    var msgVM: MsgVM,
    var giftVM: GiftVM
) :
    ItemDelegate<MessageWrapper> {
    override fun getLayoutId(): Int {
        return R.layout.adapter_left_chat
    }

    override fun isThisType(t: MessageWrapper, position: Int): Boolean {
        return t.timMessage.sender != ImVM.myId()
    }

    override fun bind(holder: ViewHolder, t: MessageWrapper, position: Int) {
        processMsg(msgVM, giftVM, list, holder, t, position)
    }
}
