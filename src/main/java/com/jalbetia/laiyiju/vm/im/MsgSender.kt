/*
 * Builds IM messages of several kinds, sends them through the V2TIM message manager and reports
 * each send on the event bus. The typed send helpers create a message and pass it to sendMsg with
 * the same target id as both user id and group id. sendMsg then keeps only the one that matches
 * isC2CMsg. It wraps the message in one MessageWrapper, posts that wrapper right after handing the
 * message to the SDK, and posts it again from each callback. Listeners of ImEvent.UpdateMsg and
 * ImEvent.ReceiveNewMsg therefore see the same object as its status changes. revokeMsg only logs
 * the outcome of a revoke.
 */
package com.jalbetia.laiyiju.vm.im

import com.blankj.utilcode.util.LogUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.core.toJson
import com.jalbetia.laiyiju.vm.im.bean.MessageWrapper
import com.tencent.imsdk.TIMMessageStatus
import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMOfflinePushInfo
import com.tencent.imsdk.v2.V2TIMSendCallback

object MsgSender {


    /**
     * The outcome is only logged; nothing is posted to the event bus here.
     */
    fun revokeMsg(msg: V2TIMMessage) {
        V2TIMManager.getMessageManager().revokeMessage(msg, object :
            V2TIMCallback {
            override fun onSuccess() {
                LogUtils.d("撤回消息成功")

            }

            override fun onError(code: Int, desc: String?) {
                LogUtils.e("撤回消息失败 $desc ($code)")
            }

        })


    }


    fun sendCustomMsg(
            customMessage: CustomMessage,
            targetId: String,
            isC2CMsg: Boolean,
            pushTitle: String
    ) {
        val messageManager = V2TIMManager.getMessageManager()
        // The payload is the CustomMessage serialized to JSON, then turned into bytes with
        // Kotlin's default UTF-8 charset.
        val msg = messageManager.createCustomMessage(customMessage.toJson().toByteArray())
        // targetId is passed twice; sendMsg uses it as the user id for C2C and as the group id
        // otherwise.
        sendMsg(msg, targetId, targetId, isC2CMsg, pushTitle)

    }

    fun sendTextMsg(text: String, targetId: String, isC2CMsg: Boolean, pushTitle: String) {
        val msg = V2TIMManager.getMessageManager()
                .createTextMessage(text)

        sendMsg(
                msg, targetId, targetId, isC2CMsg, pushTitle
        )
    }

    fun sendImageMsg(path: String, targetId: String, isC2CMsg: Boolean, pushTitle: String) {
        val msg = V2TIMManager.getMessageManager()
                .createImageMessage(path)

        sendMsg(
                msg, targetId, targetId, isC2CMsg, pushTitle
        )
    }

    fun sendVideoMsg(
            path: String,
            targetId: String,
            duration: Int,
            snapshotPath: String,
            isC2CMsg: Boolean,
            pushTitle: String
    ) {
        // The container format is fixed to mp4, whatever the file at path holds.
        val msg = V2TIMManager.getMessageManager()
                .createVideoMessage(
                        path,
                        "mp4",
                        duration,
                        snapshotPath
                )

        sendMsg(
                msg, targetId, targetId, isC2CMsg, pushTitle
        )
    }


    fun sendMsg(
            msg: V2TIMMessage,
            targetUserId: String? = null,
            groupId: String? = null,
            isC2CMsg: Boolean = true,
            pushTitle: String = "您有一条消息"
    ) {

        // The push description depends on the element type: a text message "hi" gets desc "hi",
        // images and videos get fixed placeholders, and custom and other types get the generic
        // fallback.
        val offlinePushInfo = V2TIMOfflinePushInfo()
        offlinePushInfo.title = pushTitle
        offlinePushInfo.desc = when (msg.elemType) {
            V2TIMMessage.V2TIM_ELEM_TYPE_TEXT -> {
                msg.textElem.text
            }
            V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE -> {
                "[图片]"
            }
            V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO -> {
                "[视频]"
            }
            else -> {
                "收到一条消息"
            }
        }

        // A message without an id has not been sent yet; one with an id is a resend, so its id is
        // captured before sendMessage runs.
        val isNewMsg = msg.msgID.isNullOrEmpty()
        val oldId = msg.msgID

        // The wrapper is created before sending and shared by all three callbacks and the post
        // below, so every post carries this same object with its latest status.
        val msgWrapper = MessageWrapper.fromTIMMessage(msg)

        // Only one of user id and group id is non-null, chosen by isC2CMsg; the next two arguments
        // go to the SDK as 0 and false. The returned id is used only for new messages.
        val newMsgId = V2TIMManager.getMessageManager()
                .sendMessage(
                        msg, if (isC2CMsg) targetUserId else null, if (isC2CMsg) null else groupId, 0,
                        false, offlinePushInfo, object : V2TIMSendCallback<V2TIMMessage> {


                    override fun onError(code: Int, desc: String?) {
                        LogUtils.e("消息发送失败 ： $desc [$code]")
                        msgWrapper.status = TIMMessageStatus.SendFail.status
                        LiveEventBus.get<Any>(ImEvent.UpdateMsg).post(msgWrapper)
                    }

                    override fun onSuccess(sentMsg: V2TIMMessage) {
                        LogUtils.d("消息发送成功  id： ${sentMsg.msgID}")
                        msgWrapper.status = TIMMessageStatus.SendSucc.status
                        msgWrapper.timMessage = sentMsg
                        LiveEventBus.get<Any>(ImEvent.UpdateMsg).post(msgWrapper)
                    }

                    override fun onProgress(progress: Int) {
                        LogUtils.d("消息发送中 ： $progress")
                        // A progress post resends the wrapper without changing its status or id.
                        LiveEventBus.get<Any>(ImEvent.UpdateMsg).post(msgWrapper)
                    }

                })

        // Marks the wrapper as sending for the post that follows.
        msgWrapper.status = TIMMessageStatus.Sending.status

        // New messages go out as ReceiveNewMsg carrying the id returned by the SDK; resends go out
        // as UpdateMsg under the id they already had.
        if (isNewMsg) {
            msgWrapper.msgId = newMsgId
            LiveEventBus.get<Any>(ImEvent.ReceiveNewMsg).post(msgWrapper)
        } else {
            msgWrapper.msgId = oldId

            LiveEventBus.get<Any>(ImEvent.UpdateMsg).post(msgWrapper)
        }


    }



}
