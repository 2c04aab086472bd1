/*
 * Receives IM SDK message events and passes them on to the rest of the app. Once init has
 * registered the listener, each new message may trigger a vibration and a sound according to
 * NotifyConfigVM. Image, sound and video messages then start caching their files under ImVM's
 * directories when those files are absent. Every message is then wrapped in a MessageWrapper,
 * posted on ImEvent.ReceiveNewMsg, counted through ImVM.updateUnRead and shown as a system
 * notification unless ChatActivity is on top. Revocations post the message ID on
 * ImEvent.MessageRevoked, and C2C read receipts post their list on that same key. No events arrive
 * until init has been called.
 */
package com.jalbetia.laiyiju.vm.im

import android.app.PendingIntent
import android.content.Intent
import android.media.MediaPlayer
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NotificationUtils
import com.blankj.utilcode.util.VibrateUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.core.doOnceIn
import com.lxj.androidktx.core.toJson
import com.jalbetia.laiyiju.App
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.im.ChatActivity
import com.jalbetia.laiyiju.vm.NotifyConfig
import com.jalbetia.laiyiju.vm.NotifyConfigVM
import com.jalbetia.laiyiju.vm.im.bean.MessageWrapper
import com.tencent.imsdk.v2.V2TIMAdvancedMsgListener
import com.tencent.imsdk.v2.V2TIMDownloadCallback
import com.tencent.imsdk.v2.V2TIMElem
import com.tencent.imsdk.v2.V2TIMImageElem
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMMessageReceipt
import com.tencent.imsdk.v2.V2TIMSoundElem
import com.tencent.imsdk.v2.V2TIMVideoElem
import java.io.File

/**
 * 信息接收
 */
object MsgReceiver {

    /**
     * Removing the listener before adding it keeps repeated init calls from registering it twice.
     */
    fun init() {
        V2TIMManager.getMessageManager().removeAdvancedMsgListener(msgListener)
        V2TIMManager.getMessageManager().addAdvancedMsgListener(msgListener)
    }

    /**
     * 新消息监听
     */
    private val msgListener = object : V2TIMAdvancedMsgListener() {

        override fun onRecvNewMessage(msg: V2TIMMessage) {
            LogUtils.d("新消息到来 : ${msg.toJson()}")
            //震动提示
            if (NotifyConfigVM.notifyConfig.value!!.nVibrate == 1) {
                // doOnceIn is keyed by name, "vibrate" here and "voice" below, so the two alerts
                // are gated independently.
                doOnceIn("vibrate", 1000) {
                    VibrateUtils.vibrate(500)
                }
            }
            if (NotifyConfigVM.notifyConfig.value!!.nSound == 1) {
                doOnceIn("voice", 1000) {
                    // A new MediaPlayer is created for every sound, so releasing it on completion
                    // frees each player after its single playback.
                    MediaPlayer.create(App.context, R.raw.voice).apply {
                        setOnCompletionListener { release() }
                        start()
                    }
                }
            }
            // Only image, sound and video messages start file downloads here; the wrapper below is
            // built for every element type.
            when (msg.elemType) {
                V2TIMMessage.V2TIM_ELEM_TYPE_TEXT -> {
                    //文本消息
                    val txtElm = msg.textElem
                }
                V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM -> {
                    //自定义消息
                    val v2TIMCustomElem = msg.customElem
                    // String(ByteArray) in Kotlin decodes the custom payload as UTF-8 for the log.
                    LogUtils.e("custom data: ${String(v2TIMCustomElem.data)}")
                }
                V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE -> {
                    //图片消息
                    val imgElm = msg.imageElem
                    processImageMsg(imgElm)
                }
                V2TIMMessage.V2TIM_ELEM_TYPE_SOUND -> {
                    //声音消息
                    val soundElm = msg.soundElem
                    processSoundMsg(soundElm)
                }
                V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO -> {
                    //视频消息
                    val videoElm = msg.videoElem
                    processVideoMsg(videoElm)
                }
            }
            // The same wrapper feeds both the ReceiveNewMsg event and showNotification.
            val wrapper = MessageWrapper.fromTIMMessage(msg)
            LiveEventBus.get<Any>(ImEvent.ReceiveNewMsg).post(wrapper)
            ImVM.updateUnRead()

            showNotification(wrapper)
        }

        override fun onRecvMessageRevoked(msgID: String) {
            super.onRecvMessageRevoked(msgID)//消息被撤回
            LogUtils.d("消息被撤回，msgID: $msgID")
            // Only the bare msgID is posted, so observers of MessageRevoked must handle a String
            // as well as the receipt list posted below.
            LiveEventBus.get<Any>(ImEvent.MessageRevoked).post(msgID)
        }

        override fun onRecvC2CReadReceipt(receiptList: MutableList<V2TIMMessageReceipt>) {
            super.onRecvC2CReadReceipt(receiptList)
            //单人消息已读
            LogUtils.d("单人消息已读，receiptList: ${receiptList.toJson()}")
            // Read receipts go out under the revoke key: ConversationVM reloads the conversations, and
            // MsgVM re-posts the open chat's message list unchanged (no msgID equals the receipt list).
            LiveEventBus.get<Any>(ImEvent.MessageRevoked).post(receiptList)
        }
    }

    fun showNotification(wrapper: MessageWrapper) {
        // Falls back to a default NotifyConfig when none has been loaded yet.
        val config = NotifyConfigVM.notifyConfig.value ?: NotifyConfig()
        // Matching only the simple class name suppresses the notification while any chat is open,
        // whichever conversation it shows.
        if (ActivityUtils.getTopActivity()?.javaClass?.simpleName == "ChatActivity") {
            return
        }
        // The same id is used for every message, so each new notification replaces the previous
        // one rather than stacking.
        NotificationUtils.notify(1000) {
            it.setSmallIcon(R.mipmap.logo)
                .setAutoCancel(true)
                .setNotificationSilent()
                .apply {
                    // With nShowContent 1 the title names the sender's nickName and the body
                    // carries the wrapper text; any other value, such as 0, gives a generic title
                    // and no body.
                    when (config.nShowContent) {
                        1 -> {//显示
                            setContentTitle("${wrapper.timMessage.nickName}发来一条消息")
                                .setContentText(wrapper.text)
                        }
                        else -> {//隐藏
                            setContentTitle("收到一条新消息")
                        }
                    }
                }
            //设置点击结果
            val resultIntent = Intent(App.context, ChatActivity::class.java)
            // SINGLE_TOP reuses a ChatActivity already at the top of its task instead of starting
            // a second one.
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            resultIntent.putExtra("isC2C", wrapper.isC2C)
            // targetId is the peer userID for one-to-one messages and the groupID otherwise, so
            // ChatActivity must read it together with isC2C.
            resultIntent.putExtra("targetId", if (wrapper.isC2C) wrapper.timMessage.userID else wrapper.timMessage.groupID)
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
            // extras, so a tap opens the chat of the most recent sender.
            val resultPendingIntent = PendingIntent.getActivity(App.context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            it.setContentIntent(resultPendingIntent)
        }
    }

    /**
     * 语音消息
     */
    private fun processSoundMsg(v2TIMSoundElem: V2TIMSoundElem) {
        val uuid = v2TIMSoundElem.uuid
        val dataSize = v2TIMSoundElem.dataSize
        val duration = v2TIMSoundElem.duration
        // The sound's uuid names the cached file, so an existing file counts as already downloaded
        // and no request is made.
        val soundPath = "${ImVM.soundDir}/$uuid"
        val file = File(soundPath)
        if (!file.exists()) {
            v2TIMSoundElem.downloadSound(soundPath, object : V2TIMDownloadCallback {
                override fun onProgress(progressInfo: V2TIMElem.V2ProgressInfo) {
                }

                override fun onError(code: Int, desc: String) {

                }

                override fun onSuccess() {

                }
            })
        }
    }

    //下载缓存图片消息
    fun processImageMsg(imgElm: V2TIMImageElem) {
        val imageList = imgElm.imageList
        imageList.forEach { v2TIMImage ->
            val uuid = v2TIMImage.uuid
            val type = v2TIMImage.type
            val size = v2TIMImage.size
            val width = v2TIMImage.width
            val height = v2TIMImage.height
            // Each entry in imageList is cached under its own uuid in ImVM.imageDir and is
            // downloaded only if that file is missing.
            val imagePath = "${ImVM.imageDir}/$uuid"
            val imageFile = File(imagePath)
            if (!imageFile.exists()) {
                v2TIMImage.downloadImage(imagePath, object : V2TIMDownloadCallback {
                    override fun onProgress(progressInfo: V2TIMElem.V2ProgressInfo) {

                    }

                    override fun onError(code: Int, desc: String) {

                    }

                    override fun onSuccess() {

                    }
                })
            }
        }
    }

    //下载缓存视频消息
    fun processVideoMsg(v2TIMVideoElem: V2TIMVideoElem) {
        //第一步保存封面图片
        v2TIMVideoElem.run {
            val snapshotUUID = snapshotUUID
            val snapshotSize = snapshotSize
            val snapshotWidth = snapshotWidth
            val snapshotHeight = snapshotHeight
            val videoUUID = videoUUID
            val videoSize = videoSize
            val duration = duration

            // The cover snapshot is cached in the image directory under snapshotUUID, while the
            // video itself goes to videoDir under videoUUID.
            val snapshotPath = "${ImVM.imageDir}/$snapshotUUID"
            val snapshotFile = File(snapshotPath)
            if (!snapshotFile.exists()) {
                v2TIMVideoElem.downloadSnapshot(snapshotPath, object : V2TIMDownloadCallback {
                    override fun onProgress(progressInfo: V2TIMElem.V2ProgressInfo) {
                    }

                    override fun onError(code: Int, desc: String) {
                    }

                    override fun onSuccess() {
                    }
                })
            }
            val videoPath = "${ImVM.videoDir}/$videoUUID"
            val videoFile = File(videoPath)
            if (!videoFile.exists()) {
                // The video download starts right after the snapshot request without waiting for
                // it, so the two may finish in either order.
                v2TIMVideoElem.downloadVideo(videoPath, object : V2TIMDownloadCallback {
                    override fun onProgress(progressInfo: V2TIMElem.V2ProgressInfo) {
                    }

                    override fun onError(code: Int, desc: String) {
                    }

                    override fun onSuccess() {
                    }
                })
            }
        }
    }

    fun downloadMsg() {
    }

}
