// Stand-in for the Tencent IM SDK: messages, elems, profiles, friends, groups, conversations, listeners.
package com.tencent.imsdk.v2

import android.graphics.BitmapFactory
import com.tencent.imsdk.TIMMessageStatus
import java.io.File
import java.util.UUID

class V2TIMMessage internal constructor() {
    var msgID = ""; internal set
    var timestamp = 0L; internal set
    var status = TIMMessageStatus.Sending.status; internal set
    var sender = ""; internal set
    internal var receiver = ""
    var groupID = ""; internal set
    var elemType = V2TIM_ELEM_TYPE_NONE; internal set
    lateinit var textElem: V2TIMTextElem; internal set
    lateinit var customElem: V2TIMCustomElem; internal set
    lateinit var imageElem: V2TIMImageElem; internal set
    lateinit var soundElem: V2TIMSoundElem; internal set
    lateinit var videoElem: V2TIMVideoElem; internal set
    lateinit var groupTipsElem: V2TIMGroupTipsElem; internal set
    val isSelf get() = sender == V2TIMManager.me
    /** the other user of a one-to-one message, as seen by the logged-in user */
    val userID get() = if (groupID.isNotEmpty()) "" else if (isSelf) receiver else sender
    val nickName get() = V2TIMManager.users[sender]?.nickName ?: ""
    val faceUrl get() = V2TIMManager.users[sender]?.faceUrl ?: ""

    companion object {
        const val V2TIM_ELEM_TYPE_NONE = 0
        const val V2TIM_ELEM_TYPE_TEXT = 1
        const val V2TIM_ELEM_TYPE_CUSTOM = 2
        const val V2TIM_ELEM_TYPE_IMAGE = 3
        const val V2TIM_ELEM_TYPE_SOUND = 4
        const val V2TIM_ELEM_TYPE_VIDEO = 5
        const val V2TIM_ELEM_TYPE_GROUP_TIPS = 9
    }
}

open class V2TIMElem {
    class V2ProgressInfo(val currentSize: Long, val totalSize: Long)
}

private fun uuid(path: String) = UUID.randomUUID().toString() + File(path).extension.let { if (it.isEmpty()) "" else ".$it" }
private fun bounds(path: String) = BitmapFactory.Options().apply { inJustDecodeBounds = true; BitmapFactory.decodeFile(path, this) }

/** A download copies the sender's local file, which stands for the file in the cloud. */
private fun download(src: String, dst: String, cb: V2TIMDownloadCallback?) {
    try {
        val n = File(src).copyTo(File(dst), true).length()
        V2TIMManager.post { cb?.onProgress(V2TIMElem.V2ProgressInfo(n, n)); cb?.onSuccess() }
    } catch (e: Exception) {
        V2TIMManager.post { cb?.onError(6004, e.toString()) }
    }
}

class V2TIMTextElem internal constructor(val text: String) : V2TIMElem()

class V2TIMCustomElem internal constructor(val data: ByteArray) : V2TIMElem()

class V2TIMImageElem internal constructor(val path: String) : V2TIMElem() {
    /**
     * The list holds a single large-type entry that points at the sender's local path, while the
     * real SDK lists the original, thumbnail and large images with cloud URLs.
     */
    val imageList = listOf(V2TIMImage(V2TIM_IMAGE_TYPE_LARGE, path))

    companion object { const val V2TIM_IMAGE_TYPE_LARGE = 2 }
}

class V2TIMImage internal constructor(val type: Int, val url: String) {
    val uuid = uuid(url)
    val size = File(url).length().toInt()
    val width: Int
    val height: Int

    init {
        val o = bounds(url)
        width = o.outWidth.coerceAtLeast(0)
        height = o.outHeight.coerceAtLeast(0)
    }

    fun downloadImage(path: String, callback: V2TIMDownloadCallback?) = download(url, path, callback)
}

class V2TIMSoundElem internal constructor(val path: String, val duration: Int) : V2TIMElem() {
    val uuid = uuid(path)
    val dataSize = File(path).length().toInt()
    fun downloadSound(path: String, callback: V2TIMDownloadCallback?) = download(this.path, path, callback)
}

class V2TIMVideoElem internal constructor(val videoPath: String, val duration: Int, val snapshotPath: String) : V2TIMElem() {
    val videoUUID = uuid(videoPath)
    val videoSize = File(videoPath).length().toInt()
    val snapshotUUID = uuid(snapshotPath)
    val snapshotSize = File(snapshotPath).length().toInt()
    val snapshotWidth: Int
    val snapshotHeight: Int

    init {
        val o = bounds(snapshotPath)
        snapshotWidth = o.outWidth.coerceAtLeast(0)
        snapshotHeight = o.outHeight.coerceAtLeast(0)
    }

    fun downloadSnapshot(path: String, callback: V2TIMDownloadCallback?) = download(snapshotPath, path, callback)
    fun downloadVideo(path: String, callback: V2TIMDownloadCallback?) = download(videoPath, path, callback)
}

class V2TIMGroupTipsElem internal constructor(
    val type: Int, val opMember: V2TIMGroupMemberInfo, val memberList: List<V2TIMGroupMemberInfo>,
    val groupChangeInfoList: List<V2TIMGroupChangeInfo>
) : V2TIMElem() {
    /**
     * This list is always empty here; the real SDK fills it for member info change tips, such as
     * mutes.
     */
    val memberChangeInfoList = listOf<V2TIMGroupMemberChangeInfo>()

    companion object {
        const val V2TIM_GROUP_TIPS_TYPE_JOIN = 1
        const val V2TIM_GROUP_TIPS_TYPE_INVITE = 2
        const val V2TIM_GROUP_TIPS_TYPE_QUIT = 3
        const val V2TIM_GROUP_TIPS_TYPE_KICKED = 4
        const val V2TIM_GROUP_TIPS_TYPE_SET_ADMIN = 5
        const val V2TIM_GROUP_TIPS_TYPE_CANCEL_ADMIN = 6
        const val V2TIM_GROUP_TIPS_TYPE_GROUP_INFO_CHANGE = 7
        const val V2TIM_GROUP_TIPS_TYPE_MEMBER_INFO_CHANGE = 8
    }
}

class V2TIMGroupChangeInfo internal constructor(val type: Int, val value: String) {
    companion object {
        const val V2TIM_GROUP_INFO_CHANGE_TYPE_NAME = 1
        const val V2TIM_GROUP_INFO_CHANGE_TYPE_INTRODUCTION = 2
        const val V2TIM_GROUP_INFO_CHANGE_TYPE_NOTIFICATION = 3
        const val V2TIM_GROUP_INFO_CHANGE_TYPE_FACE = 4
        const val V2TIM_GROUP_INFO_CHANGE_TYPE_OWNER = 5
    }
}

class V2TIMGroupMemberChangeInfo internal constructor(val muteTime: Long)

open class V2TIMGroupMemberInfo internal constructor(val userID: String, val nickName: String, val faceUrl: String) {
    /**
     * nameCard is always empty here, while the real SDK gives the member's name card set in the
     * group.
     */
    val nameCard = ""
}

/** role 400 is the owner, 200 a member */
class V2TIMGroupMemberFullInfo internal constructor(userID: String, nickName: String, faceUrl: String, val role: Int) :
    V2TIMGroupMemberInfo(userID, nickName, faceUrl)

class V2TIMGroupMemberInfoResult internal constructor(val nextSeq: Long, val memberInfoList: List<V2TIMGroupMemberFullInfo>)

class V2TIMGroupMemberOperationResult internal constructor(val memberID: String, val result: Int)

class V2TIMGroupInfo {
    var groupID = ""
    var groupType = ""
    var groupName = ""
    var introduction = ""
    var notification = ""
    var faceUrl = ""
    var memberCount = 0; internal set
    var owner = ""; internal set
    var lastInfoTime = 0L; internal set
    internal var muted: Boolean? = null
    fun setAllMuted(allMuted: Boolean) { muted = allMuted }
}

class V2TIMGroupInfoResult internal constructor(val groupInfo: V2TIMGroupInfo)

class V2TIMCreateGroupMemberInfo { var userID = "" }

class V2TIMUserFullInfo {
    var userID = ""; internal set
    var nickName = ""
    var faceUrl = ""
    var customInfo = HashMap<String, ByteArray>()
}

class V2TIMFriendInfo internal constructor(val userID: String, val userProfile: V2TIMUserFullInfo)

/** relation: 0 none, 1 only in my list, 2 only in theirs, 3 both */
class V2TIMFriendInfoResult internal constructor(val friendInfo: V2TIMFriendInfo, val relation: Int)

class V2TIMFriendAddApplication(val userID: String) { var addWording = "" }

class V2TIMFriendApplication internal constructor(
    val userID: String, val nickname: String, val faceUrl: String, val addWording: String, val type: Int
) {
    companion object {
        const val V2TIM_FRIEND_APPLICATION_COME_IN = 1
        const val V2TIM_FRIEND_APPLICATION_SEND_OUT = 2
    }
}

class V2TIMFriendApplicationResult internal constructor(val unreadCount: Int, val friendApplicationList: List<V2TIMFriendApplication>)

class V2TIMFriendOperationResult internal constructor(val userID: String, val resultCode: Int)

class V2TIMConversation internal constructor(
    val conversationID: String, val type: Int, val userID: String, val groupID: String, val groupType: String,
    val showName: String, val faceUrl: String, val unreadCount: Int, val draftText: String, val lastMessage: V2TIMMessage?
) {
    companion object {
        const val V2TIM_C2C = 1
        const val V2TIM_GROUP = 2
    }
}

/**
 * Only the list is carried here; the real result also gives nextSeq and isFinished for paging.
 */
class V2TIMConversationResult internal constructor(val conversationList: List<V2TIMConversation>)

class V2TIMOfflinePushInfo {
    var title = ""
    var desc = ""
}

class V2TIMMessageReceipt internal constructor()

interface V2TIMDownloadCallback {
    fun onProgress(progressInfo: V2TIMElem.V2ProgressInfo)
    fun onError(code: Int, desc: String)
    fun onSuccess()
}

abstract class V2TIMAdvancedMsgListener {
    open fun onRecvNewMessage(msg: V2TIMMessage) {}
    open fun onRecvMessageRevoked(msgID: String) {}
    open fun onRecvC2CReadReceipt(receiptList: MutableList<V2TIMMessageReceipt>) {}
}

abstract class V2TIMConversationListener {
    open fun onNewConversation(conversationList: MutableList<V2TIMConversation>) {}
    open fun onConversationChanged(conversationList: MutableList<V2TIMConversation>) {}
}

abstract class V2TIMFriendshipListener {
    open fun onFriendApplicationListAdded(applicationList: List<V2TIMFriendApplication>) {}
    open fun onFriendApplicationListDeleted(userIDList: List<String>) {}
    open fun onFriendListAdded(users: List<V2TIMFriendInfo>) {}
    open fun onFriendListDeleted(userList: List<String>) {}
}
