/*
 * Wraps an IM SDK V2TIMMessage in a flat, mutable record for display. fromTIMMessage copies the
 * id, status and chat kind, then fills in the text, custom payload, media path, image path and
 * size, and duration according to the element type. Messages sent by the current user use local
 * file paths where they exist. Other messages get paths built from SDK uuids under ImVM's sound,
 * image and video directories. getMsgTime turns the message timestamp into a today, yesterday or
 * date label relative to the device clock.
 */
package com.jalbetia.laiyiju.vm.im.bean

import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.LogUtils
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.lxj.androidktx.core.toJson
import com.jalbetia.laiyiju.vm.im.CustomMessage
import com.jalbetia.laiyiju.vm.im.ImVM
import com.jalbetia.laiyiju.vm.im.getDisplayType
import com.tencent.imsdk.TIMMessageStatus
import com.tencent.imsdk.v2.V2TIMImageElem
import com.tencent.imsdk.v2.V2TIMMessage
import java.io.File
import java.util.Calendar
import kotlin.math.min

/**
 * timMessage is kept so later reads such as isSelf and timestamp go back to the SDK object. The
 * other fields start empty or at zero and keep those values for element types the when block does
 * not handle.
 */
data class MessageWrapper(
    var msgId: String,
    var status: Int = TIMMessageStatus.Sending.status,
    var isC2C: Boolean = false,
    var isCustom: Boolean = false,
    var text: String = "",
    var mediaPath: String = "",
    var imgPath: String = "",
    var imgWidth: Int = 0,
    var imgHeight: Int = 0,
    var duration: Int = 0,
    var customMessage: CustomMessage? = null,
    var timMessage: V2TIMMessage // V2TIMMessage 对象
) {
    companion object {

        fun fromTIMMessage(timMessage: V2TIMMessage): MessageWrapper {
            val msgId = timMessage.msgID
            val status = timMessage.status
            // A message with a null or empty group id counts as one-to-one.
            val isC2C = timMessage.groupID.isNullOrEmpty()
            val text = timMessage.getDisplayType()
            val msg = MessageWrapper(
                msgId,
                status,
                isC2C,
                text = text,
                timMessage = timMessage
            )
            when (timMessage.elemType) {
                V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM -> {
                    val customElem = timMessage.customElem
                    // The custom payload bytes are decoded as UTF-8 and parsed by Gson into
                    // CustomMessage. A JSON parse failure propagates out of fromTIMMessage.
                    val dataStr = String(customElem.data)
                    msg.customMessage = GsonBuilder()
                        .setDateFormat("yyyy-MM-dd HH:mm:ss")
                        .create()
                        .fromJson<CustomMessage>(
                            dataStr,
                            object : TypeToken<CustomMessage>() {}.type
                        )

                    msg.isCustom = true
                }

                V2TIMMessage.V2TIM_ELEM_TYPE_SOUND -> {
                    val soundElem = timMessage.soundElem
                    msg.duration = soundElem.duration
                    // An own voice message points at its local recording. A received one points at
                    // ImVM.soundDir plus the sound uuid, whether or not that file exists yet.
                    if (msg.timMessage.isSelf) {
                        msg.mediaPath = soundElem.path
                    } else {
                        msg.mediaPath = ImVM.soundDir + "/" + soundElem.uuid
                    }
                }

                V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE -> {
                    val imageElem = timMessage.imageElem
                    // For a received image, the path is built from the large-image entry's uuid under
                    // the image directory. If there is no such entry, the path stays empty and the
                    // size stays 0x0.
                    if (!msg.timMessage.isSelf) {
                        val imageList = imageElem.imageList
                        val largeImage =
                            imageList.firstOrNull { v2TimImage -> v2TimImage.type == V2TIMImageElem.V2TIM_IMAGE_TYPE_LARGE } // 大图
                        if (largeImage != null) {
                            msg.imgPath = "${ImVM.imageDir}/${largeImage.uuid}"
                            msg.imgWidth = largeImage.width
                            msg.imgHeight = largeImage.height
                        }
                    } else {
                        // A sent image with a local path is measured from the file itself;
                        // ImageUtils.getSize returns width then height.
                        if (!imageElem.path.isNullOrEmpty()) {
                            msg.imgPath = imageElem.path
                            val intArray = ImageUtils.getSize(imageElem.path)
                            msg.imgWidth = intArray[0]
                            msg.imgHeight = intArray[1]
                        } else {
                            val imageList = imageElem.imageList
                            val largeImage =
                                imageList.firstOrNull { v2TimImage -> v2TimImage.type == V2TIMImageElem.V2TIM_IMAGE_TYPE_LARGE } // 大图
                            if (largeImage != null) {
                                val path = "${ImVM.imageDir}/${largeImage.uuid}"
                                val file = File(path)
                                msg.imgWidth = largeImage.width
                                msg.imgHeight = largeImage.height
                                // If the cached large image is absent, the remote url is used for
                                // now and a download to the cache path starts with no callback. A
                                // later fromTIMMessage call for the same message will then find
                                // the file and use the local path.
                                if (!file.exists()) {
                                    msg.imgPath = largeImage.url
                                    largeImage.downloadImage(path, null)
                                } else {
                                    msg.imgPath = path
                                }
                            }
                        }

                    }
                }

                V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO -> {
                    val videoElem = timMessage.videoElem
                    msg.apply {
                        // Only an own video that still has a local snapshot uses local paths and
                        // measures the snapshot file. Otherwise the paths are built from uuids and
                        // the size comes from the SDK's snapshot fields. Duration is set in both
                        // cases.
                        if (this.timMessage.isSelf && !videoElem.snapshotPath.isNullOrEmpty()) {
                            msg.mediaPath = videoElem.videoPath
                            msg.imgPath = videoElem.snapshotPath
                            val intArray = ImageUtils.getSize(videoElem.snapshotPath)
                            msg.imgWidth = intArray[0]
                            msg.imgHeight = intArray[1]
                        } else {
                            this.mediaPath = "${ImVM.videoDir}/${videoElem.videoUUID}"
                            this.imgPath = "${ImVM.imageDir}/${videoElem.snapshotUUID}"
                            this.imgWidth = videoElem.snapshotWidth
                            this.imgHeight = videoElem.snapshotHeight
                        }
                        this.duration = videoElem.duration
                    }


                }
            }
            // Every converted message is serialized to JSON and logged at error level.
            LogUtils.e("fromTIMMessage: ${msg.toJson()}")
            return msg
        }
    }

    fun getMsgTime(): String {
        // The timestamp is in seconds, so it is scaled to milliseconds. min clamps a timestamp
        // ahead of the device clock to now, so that message is labelled as today.
        return getFriendlyTimeSpanByNow(min(timMessage.timestamp * 1000, System.currentTimeMillis()))
    }

    /**
     * With wee as midnight today, a time at or after wee gets 今天 plus HH:mm (%tR). A time in the
     * 86400000 ms (one day) before wee gets 昨天 plus HH:mm. Anything older gets yyyy-MM-dd (%tF).
     */
    fun getFriendlyTimeSpanByNow(
        millis: Long
    ): String {
        var span = System.currentTimeMillis() - millis
        val wee = getWeeOfToday()
        return if (millis >= wee) {
            "今天${String.format("%tR", millis)}"
        } else if (millis >= wee - 86400000) {
            "昨天${String.format("%tR", millis)}"
        } else {
            String.format("%tF", millis)
        }
    }

    /**
     * Returns midnight at the start of the current day, in the default time zone, as epoch
     * milliseconds.
     */
    private fun getWeeOfToday(): Long {
        val cal = Calendar.getInstance()
        cal[Calendar.HOUR_OF_DAY] = 0
        cal[Calendar.SECOND] = 0
        cal[Calendar.MINUTE] = 0
        cal[Calendar.MILLISECOND] = 0
        return cal.timeInMillis
    }
}
