// Stand-in for the Tencent IM SDK: an in-process IM whose store is shared by every login in the process.
package com.tencent.imsdk.v2

import android.os.Handler
import android.os.Looper
import com.tencent.imsdk.TIMMessageStatus
import com.tencent.imsdk.v2.V2TIMGroupChangeInfo.Companion.V2TIM_GROUP_INFO_CHANGE_TYPE_OWNER
import com.tencent.imsdk.v2.V2TIMGroupTipsElem.Companion.V2TIM_GROUP_TIPS_TYPE_GROUP_INFO_CHANGE
import java.util.concurrent.CopyOnWriteArrayList
import com.tencent.imsdk.v2.V2TIMManager as M

internal class ImError(val code: Int, desc: String) : Exception(desc)
internal class ImConv { var unread = 0; var draft = "" }
internal class ImApplication(val from: String, val to: String, var wording: String) { var read = false }
internal class ImGroup(val info: V2TIMGroupInfo) {
    val members = LinkedHashMap<String, Int>()
    fun out() = info.also { it.memberCount = members.size }
}

internal const val OWNER = 400
internal const val MEMBER = 200

object V2TIMManager {
    const val GROUP_TYPE_WORK = "Work"
    internal var me: String? = null
    internal val users = HashMap<String, V2TIMUserFullInfo>()
    internal val friends = HashMap<String, LinkedHashSet<String>>()
    internal val applications = ArrayList<ImApplication>()
    internal val groups = LinkedHashMap<String, ImGroup>()
    /** messages by "c2c_<a>|<b>" (ids sorted) or "group_<groupID>" */
    internal val history = HashMap<String, ArrayList<V2TIMMessage>>()
    /** msgIDs each user deleted locally */
    internal val hidden = HashMap<String, HashSet<String>>()
    /** each user's conversations by conversation id */
    internal val convs = HashMap<String, LinkedHashMap<String, ImConv>>()
    internal val msgListeners = CopyOnWriteArrayList<V2TIMAdvancedMsgListener>()
    internal var convListener: V2TIMConversationListener? = null
    private var seq = 0L

    fun getInstance() = this
    fun getMessageManager() = V2TIMMessageManager
    fun getGroupManager() = V2TIMGroupManager
    fun getFriendshipManager() = V2TIMFriendshipManager
    fun getConversationManager() = V2TIMConversationManager

    /**
     * The userSig argument is ignored here, so any signature logs in, while the real SDK rejects a
     * login whose userSig does not verify; an unknown userID simply gets a blank profile.
     */
    fun login(userID: String, userSig: String?, callback: V2TIMCallback?) = call(callback) {
        if (userID.isEmpty()) throw ImError(6017, "userID is empty")
        user(userID)
        me = userID
    }

    fun logout(callback: V2TIMCallback?) = call(callback) { me = null }

    fun getLoginUser(): String? = me

    /** changes the fields that are given: a non-empty nickName or faceUrl, the customInfo keys */
    fun setSelfInfo(info: V2TIMUserFullInfo, callback: V2TIMCallback?) = call(callback) {
        user(self()).apply {
            if (info.nickName.isNotEmpty()) nickName = info.nickName
            if (info.faceUrl.isNotEmpty()) faceUrl = info.faceUrl
            customInfo.putAll(info.customInfo)
        }
    }

    fun getUsersInfo(userIDList: List<String>, callback: V2TIMValueCallback<List<V2TIMUserFullInfo>>?) =
        value(callback) { userIDList.map { user(it) } }

    /**
     * The message argument is ignored, and a group that does not exist is created on the spot,
     * while the real SDK fails the join with an error for a missing group.
     */
    fun joinGroup(groupID: String, message: String?, callback: V2TIMCallback?) = call(callback) {
        val me = self()
        // groups that the app's server makes (game-room chats) come into being on their first join
        val g = groups.getOrPut(groupID) { ImGroup(V2TIMGroupInfo().also { it.groupID = groupID; it.groupType = "Public" }) }
        if (me in g.members) throw ImError(10013, "already a group member")
        g.members[me] = MEMBER
        tip(g, me, V2TIMGroupTipsElem.V2TIM_GROUP_TIPS_TYPE_JOIN, listOf(me))
    }

    fun quitGroup(groupID: String, callback: V2TIMCallback?) = call(callback) {
        val (g, me) = mine(groupID)
        if (g.members[me] == OWNER) throw ImError(10009, "the owner cannot quit the group")
        g.members.remove(me)
        convs[me]?.remove("group_$groupID")
        tip(g, me, V2TIMGroupTipsElem.V2TIM_GROUP_TIPS_TYPE_QUIT)
    }

    fun dismissGroup(groupID: String, callback: V2TIMCallback?) = call(callback) {
        val (g, me) = mine(groupID)
        if (g.members[me] != OWNER) throw ImError(10007, "only the owner can dismiss the group")
        g.members.keys.forEach { convs[it]?.remove("group_$groupID") }
        groups.remove(groupID)
        history.remove("group_$groupID")
    }

    internal fun post(r: () -> Unit) { Handler(Looper.getMainLooper()).post(r) }

    /** runs [f] under the store's lock, then tells the callback on the main thread */
    private fun <T> exec(f: () -> T, ok: (T) -> Unit, err: (Int, String) -> Unit) {
        try {
            val v = synchronized(this) { f() }
            post { ok(v) }
        } catch (e: ImError) {
            post { err(e.code, e.message ?: "") }
        }
    }

    internal fun call(cb: V2TIMCallback?, f: () -> Unit) = exec(f, { cb?.onSuccess() }, { c, d -> cb?.onError(c, d) })
    internal fun <T> value(cb: V2TIMValueCallback<T>?, f: () -> T) = exec(f, { cb?.onSuccess(it) }, { c, d -> cb?.onError(c, d) })

    internal fun self() = me ?: throw ImError(6014, "not logged in")
    internal fun user(id: String) = users.getOrPut(id) { V2TIMUserFullInfo().also { it.userID = id } }
    internal fun now() = System.currentTimeMillis() / 1000
    internal fun newId() = "${System.currentTimeMillis()}-${++seq}"
    internal fun group(id: String) = groups[id] ?: throw ImError(10010, "group $id does not exist")
    internal fun mine(id: String): Pair<ImGroup, String> {
        val me = self()
        val g = group(id)
        if (me !in g.members) throw ImError(10007, "not a member of group $id")
        return g to me
    }

    internal fun key(u: String, convId: String) =
        if (convId.startsWith("c2c_")) "c2c_" + listOf(u, convId.substring(4)).sorted().joinToString("|") else convId

    /** user [u]'s messages of a conversation older than [last] (all when [last] is null), oldest first */
    internal fun visible(u: String, convId: String, last: V2TIMMessage? = null): List<V2TIMMessage> {
        val all = history[key(u, convId)].orEmpty()
        val end = if (last == null) all.size else all.indexOfFirst { it.msgID == last.msgID }.coerceAtLeast(0)
        return all.subList(0, end).filter { it.msgID !in hidden[u].orEmpty() }
    }

    internal fun snapshot(u: String, id: String, c: ImConv): V2TIMConversation {
        val last = visible(u, id).lastOrNull()
        if (id.startsWith("c2c_")) {
            val p = user(id.substring(4))
            return V2TIMConversation(id, V2TIMConversation.V2TIM_C2C, p.userID, "", "", p.nickName.ifEmpty { p.userID }, p.faceUrl, c.unread, c.draft, last)
        }
        val gid = id.substring(6)
        val g = groups[gid]?.info
        return V2TIMConversation(id, V2TIMConversation.V2TIM_GROUP, "", gid, g?.groupType ?: "",
            g?.groupName?.ifEmpty { null } ?: gid, g?.faceUrl ?: "", c.unread, c.draft, last)
    }

    /** tells the conversation listener that conversation [id] of [u] is new or changed, if [u] is logged in by then */
    internal fun changed(u: String, id: String, isNew: Boolean = false) = post {
        val c = convs[u]?.get(id)
        if (u == me && c != null) convListener?.run { mutableListOf(snapshot(u, id, c)).let { if (isNew) onNewConversation(it) else onConversationChanged(it) } }
    }

    /** stores a sent message and puts it in the conversations of [targets] (sender included) */
    internal fun land(m: V2TIMMessage, from: String, to: String, gid: String, targets: List<String>) {
        if (m.msgID.isEmpty()) m.msgID = newId()
        m.sender = from; m.receiver = to; m.groupID = gid; m.timestamp = now()
        m.status = TIMMessageStatus.SendSucc.status
        history.getOrPut(if (gid.isEmpty()) key(from, "c2c_$to") else "group_$gid") { ArrayList() }.add(m)
        val tips = m.elemType == V2TIMMessage.V2TIM_ELEM_TYPE_GROUP_TIPS
        for (u in targets) {
            val id = if (gid.isEmpty()) "c2c_" + (if (u == from) to else from) else "group_$gid"
            val cs = convs.getOrPut(u) { LinkedHashMap() }
            val isNew = id !in cs
            val c = cs.getOrPut(id) { ImConv() }
            if (u != from && !tips) c.unread++
            if (u != from || tips) post { if (u == me) msgListeners.forEach { it.onRecvNewMessage(m) } }
            changed(u, id, isNew)
        }
    }

    /** a group tips message from [op] about [ids], sent to the members the group has now */
    internal fun tip(g: ImGroup, op: String, type: Int, ids: List<String> = listOf(), changes: List<V2TIMGroupChangeInfo> = listOf()) {
        fun info(id: String) = user(id).let { V2TIMGroupMemberInfo(id, it.nickName, it.faceUrl) }
        val m = V2TIMMessage()
        m.elemType = V2TIMMessage.V2TIM_ELEM_TYPE_GROUP_TIPS
        m.groupTipsElem = V2TIMGroupTipsElem(type, info(op), ids.map { info(it) }, changes)
        land(m, op, "", g.info.groupID, g.members.keys.toList())
    }
}

object V2TIMMessageManager {
    fun addAdvancedMsgListener(listener: V2TIMAdvancedMsgListener) { M.msgListeners.addIfAbsent(listener) }
    fun removeAdvancedMsgListener(listener: V2TIMAdvancedMsgListener) { M.msgListeners.remove(listener) }

    private fun create(type: Int, f: V2TIMMessage.() -> Unit) =
        V2TIMMessage().apply { elemType = type; sender = M.me ?: ""; timestamp = M.now(); f() }

    fun createTextMessage(text: String) = create(V2TIMMessage.V2TIM_ELEM_TYPE_TEXT) { textElem = V2TIMTextElem(text) }
    fun createCustomMessage(data: ByteArray) = create(V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM) { customElem = V2TIMCustomElem(data) }
    fun createImageMessage(imagePath: String) = create(V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE) { imageElem = V2TIMImageElem(imagePath) }
    /**
     * The type argument is ignored here; the real SDK uses it as the video file's format.
     */
    fun createVideoMessage(videoFilePath: String, type: String, duration: Int, snapshotPath: String) =
        create(V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO) { videoElem = V2TIMVideoElem(videoFilePath, duration, snapshotPath) }

    /** sends to [receiver] or to the members of [groupID]; returns the message id */
    fun sendMessage(
        message: V2TIMMessage, receiver: String?, groupID: String?, priority: Int, onlineUserOnly: Boolean,
        offlinePushInfo: V2TIMOfflinePushInfo?, callback: V2TIMSendCallback<V2TIMMessage>?
    ): String {
        // Here priority, onlineUserOnly and offlinePushInfo are ignored, no offline push is made,
        // and the callback's onProgress is never called, while the real SDK reports upload
        // progress for image and video messages.
        if (message.msgID.isEmpty()) message.msgID = M.newId()
        message.receiver = receiver ?: ""
        message.groupID = groupID ?: ""
        M.value(callback) {
            message.status = TIMMessageStatus.SendFail.status
            val me = M.self()
            val to = if (message.groupID.isNotEmpty()) {
                val g = M.mine(message.groupID).first
                if (g.info.muted == true && g.members[me] != OWNER) throw ImError(10017, "all members are muted")
                g.members.keys.toList()
            } else if (message.receiver.isNotEmpty()) {
                listOf(me, M.user(message.receiver).userID).distinct()
            } else throw ImError(6017, "no receiver")
            M.land(message, me, message.receiver, message.groupID, to)
            message
        }
        return message.msgID
    }

    /**
     * No time limit applies here, while the real SDK refuses to revoke a message older than its
     * configured revoke window, two minutes by default.
     */
    fun revokeMessage(msg: V2TIMMessage, callback: V2TIMCallback?) = M.call(callback) {
        val me = M.self()
        if (msg.sender != me || msg.status != TIMMessageStatus.SendSucc.status) throw ImError(20016, "only a sent message of one's own can be revoked")
        msg.status = TIMMessageStatus.HasRevoked.status
        M.post { M.msgListeners.forEach { it.onRecvMessageRevoked(msg.msgID) } }
        M.changed(me, if (msg.groupID.isEmpty()) "c2c_${msg.receiver}" else "group_${msg.groupID}")
    }

    /** [count] messages older than [lastMsg] (or the newest), newest first */
    private fun history(id: String, count: Int, lastMsg: V2TIMMessage?, cb: V2TIMValueCallback<List<V2TIMMessage>>?) =
        M.value(cb) { M.visible(M.self(), id, lastMsg).takeLast(count).reversed() }

    fun getC2CHistoryMessageList(userID: String, count: Int, lastMsg: V2TIMMessage?, callback: V2TIMValueCallback<List<V2TIMMessage>>?) =
        history("c2c_$userID", count, lastMsg, callback)

    fun getGroupHistoryMessageList(groupID: String, count: Int, lastMsg: V2TIMMessage?, callback: V2TIMValueCallback<List<V2TIMMessage>>?) =
        history("group_$groupID", count, lastMsg, callback)

    private fun read(id: String, cb: V2TIMCallback?) = M.call(cb) {
        val me = M.self()
        val c = M.convs[me]?.get(id)
        if (c != null && c.unread > 0) {
            c.unread = 0
            M.changed(me, id)
        }
    }

    /**
     * This only clears the caller's own unread count: no read receipt goes to the peer, so
     * onRecvC2CReadReceipt never fires in this stub, unlike the real SDK.
     */
    fun markC2CMessageAsRead(userID: String, callback: V2TIMCallback?) = read("c2c_$userID", callback)
    fun markGroupMessageAsRead(groupID: String, callback: V2TIMCallback?) = read("group_$groupID", callback)

    fun deleteMessageFromLocalStorage(msg: V2TIMMessage, callback: V2TIMCallback?) = M.call(callback) {
        M.hidden.getOrPut(M.self()) { HashSet() }.add(msg.msgID)
    }
}

object V2TIMConversationManager {
    fun setConversationListener(listener: V2TIMConversationListener?) { M.convListener = listener }

    fun getConversationList(nextSeq: Long, count: Int, callback: V2TIMValueCallback<V2TIMConversationResult>?) = M.value(callback) {
        val me = M.self()
        V2TIMConversationResult(M.convs[me].orEmpty().map { (id, c) -> M.snapshot(me, id, c) }
            .sortedByDescending { it.lastMessage?.timestamp ?: 0L }.drop(nextSeq.toInt()).take(count))
    }

    fun setConversationDraft(conversationID: String, draftText: String?, callback: V2TIMCallback?) = M.call(callback) {
        (M.convs[M.self()]?.get(conversationID) ?: throw ImError(6017, "no conversation $conversationID")).draft = draftText ?: ""
    }

    /** removes the conversation and its messages for the logged-in user */
    fun deleteConversation(conversationID: String, callback: V2TIMCallback?) = M.call(callback) {
        val me = M.self()
        M.convs[me]?.remove(conversationID) ?: throw ImError(6017, "no conversation $conversationID")
        M.hidden.getOrPut(me) { HashSet() }.addAll(M.visible(me, conversationID).map { it.msgID })
    }
}

object V2TIMGroupManager {
    fun getJoinedGroupList(callback: V2TIMValueCallback<List<V2TIMGroupInfo>>?) = M.value(callback) {
        val me = M.self()
        M.groups.values.filter { me in it.members }.map { it.out() }
    }

    fun getGroupsInfo(groupIDList: List<String>, callback: V2TIMValueCallback<List<V2TIMGroupInfoResult>>?) =
        M.value(callback) { groupIDList.map { V2TIMGroupInfoResult(M.group(it).out()) } }

    fun createGroup(info: V2TIMGroupInfo, memberList: List<V2TIMCreateGroupMemberInfo>?, callback: V2TIMValueCallback<String>?) = M.value(callback) {
        val me = M.self()
        val id = info.groupID.ifEmpty { "@TGS#" + M.newId() }
        if (id in M.groups) throw ImError(10021, "group id $id is in use")
        val g = ImGroup(info.also { it.groupID = id; it.owner = me; it.lastInfoTime = M.now() })
        M.groups[id] = g
        g.members[me] = OWNER
        add(g, me, memberList.orEmpty().map { it.userID })
        id
    }

    private fun add(g: ImGroup, op: String, ids: List<String>) {
        val n = ids.filter { it !in g.members }.distinct()
        n.forEach { M.user(it); g.members[it] = MEMBER }
        if (n.isNotEmpty()) M.tip(g, op, V2TIMGroupTipsElem.V2TIM_GROUP_TIPS_TYPE_INVITE, n)
    }

    /** changes the fields that are given (non-empty, or setAllMuted called) */
    fun setGroupInfo(info: V2TIMGroupInfo, callback: V2TIMCallback?) = M.call(callback) {
        val (g, me) = M.mine(info.groupID)
        val changes = listOf(
            V2TIMGroupChangeInfo.V2TIM_GROUP_INFO_CHANGE_TYPE_NAME to V2TIMGroupInfo::groupName,
            V2TIMGroupChangeInfo.V2TIM_GROUP_INFO_CHANGE_TYPE_FACE to V2TIMGroupInfo::faceUrl,
            V2TIMGroupChangeInfo.V2TIM_GROUP_INFO_CHANGE_TYPE_INTRODUCTION to V2TIMGroupInfo::introduction,
            V2TIMGroupChangeInfo.V2TIM_GROUP_INFO_CHANGE_TYPE_NOTIFICATION to V2TIMGroupInfo::notification
        ).mapNotNull { (type, p) ->
            val v = p.get(info)
            if (v.isEmpty() || v == p.get(g.info)) null else V2TIMGroupChangeInfo(type, v).also { p.set(g.info, v) }
        }
        info.muted?.let { g.info.muted = it }
        g.info.lastInfoTime = M.now()
        if (changes.isNotEmpty()) M.tip(g, me, V2TIM_GROUP_TIPS_TYPE_GROUP_INFO_CHANGE, changes = changes)
    }

    fun inviteUserToGroup(groupID: String, userList: List<String>, callback: V2TIMValueCallback<List<V2TIMGroupMemberOperationResult>>?) = M.value(callback) {
        val (g, me) = M.mine(groupID)
        userList.map { V2TIMGroupMemberOperationResult(it, if (it in g.members) 0 else 1) }.also { add(g, me, userList) }
    }

    /**
     * The reason argument is ignored.
     */
    fun kickGroupMember(groupID: String, memberList: List<String>, reason: String?, callback: V2TIMValueCallback<List<V2TIMGroupMemberOperationResult>>?) = M.value(callback) {
        val (g, me) = M.mine(groupID)
        if (g.members[me] != OWNER) throw ImError(10007, "only the owner can remove members")
        val out = memberList.filter { it in g.members && it != me }.distinct()
        out.forEach { g.members.remove(it); M.convs[it]?.remove("group_$groupID") }
        if (out.isNotEmpty()) M.tip(g, me, V2TIMGroupTipsElem.V2TIM_GROUP_TIPS_TYPE_KICKED, out)
        memberList.map { V2TIMGroupMemberOperationResult(it, if (it in out) 1 else 0) }
    }

    fun transferGroupOwner(groupID: String, userID: String, callback: V2TIMCallback?) = M.call(callback) {
        val (g, me) = M.mine(groupID)
        if (g.members[me] != OWNER || userID !in g.members || userID == me) throw ImError(10007, "only the owner can hand the group to another member")
        g.members[me] = MEMBER
        g.members[userID] = OWNER
        g.info.owner = userID
        g.info.lastInfoTime = M.now()
        M.tip(g, me, V2TIM_GROUP_TIPS_TYPE_GROUP_INFO_CHANGE, changes = listOf(V2TIMGroupChangeInfo(V2TIM_GROUP_INFO_CHANGE_TYPE_OWNER, userID)))
    }

    /** filter 0 all, 1 owner, 2 admins, 4 ordinary members; pages of 50 from [nextSeq], the next one or 0 at the end */
    fun getGroupMemberList(groupID: String, filter: Int, nextSeq: Long, callback: V2TIMValueCallback<V2TIMGroupMemberInfoResult>?) = M.value(callback) {
        val g = M.group(groupID)
        val role = when (filter) { 1 -> OWNER; 2 -> 300; 4 -> MEMBER; else -> 0 }
        val all = g.members.filter { role == 0 || it.value == role }.map { (id, r) -> M.user(id).let { V2TIMGroupMemberFullInfo(id, it.nickName, it.faceUrl, r) } }
        val end = nextSeq.toInt() + 50
        V2TIMGroupMemberInfoResult(if (end < all.size) end.toLong() else 0L, all.drop(nextSeq.toInt()).take(50))
    }
}

object V2TIMFriendshipManager {
    private val listeners = CopyOnWriteArrayList<V2TIMFriendshipListener>()

    fun addFriendListener(listener: V2TIMFriendshipListener) { listeners.addIfAbsent(listener) }

    /** tells the friendship listeners when [u] is the logged-in user by then */
    private fun tell(u: String, f: V2TIMFriendshipListener.() -> Unit) = M.post { if (u == M.me) listeners.forEach(f) }

    private fun list(u: String) = M.friends.getOrPut(u) { LinkedHashSet() }

    private fun befriend(u: String, other: String) {
        val l = listOf(V2TIMFriendInfo(other, M.user(other)))
        if (list(u).add(other)) tell(u) { onFriendListAdded(l) }
    }

    private fun unfriend(u: String, other: String) {
        if (list(u).remove(other)) tell(u) { onFriendListDeleted(listOf(other)) }
    }

    /** application [a] as user [u] sees it */
    private fun view(u: String, a: ImApplication): V2TIMFriendApplication {
        val comeIn = a.to == u
        val o = M.user(if (comeIn) a.from else a.to)
        return V2TIMFriendApplication(o.userID, o.nickName, o.faceUrl, a.wording,
            if (comeIn) V2TIMFriendApplication.V2TIM_FRIEND_APPLICATION_COME_IN else V2TIMFriendApplication.V2TIM_FRIEND_APPLICATION_SEND_OUT)
    }

    private fun drop(a: ImApplication) {
        M.applications.remove(a)
        tell(a.from) { onFriendApplicationListDeleted(listOf(a.to)) }
        tell(a.to) { onFriendApplicationListDeleted(listOf(a.from)) }
    }

    fun getFriendList(callback: V2TIMValueCallback<List<V2TIMFriendInfo>>?) =
        M.value(callback) { list(M.self()).map { V2TIMFriendInfo(it, M.user(it)) } }

    fun getFriendsInfo(userIDList: List<String>, callback: V2TIMValueCallback<List<V2TIMFriendInfoResult>>?) = M.value(callback) {
        val me = M.self()
        userIDList.map { V2TIMFriendInfoResult(V2TIMFriendInfo(it, M.user(it)), (if (it in list(me)) 1 else 0) + (if (me in list(it)) 2 else 0)) }
    }

    /** resultCode 0: application made (or already a friend); 30539: an application was already waiting */
    fun addFriend(application: V2TIMFriendAddApplication, callback: V2TIMValueCallback<V2TIMFriendOperationResult>?) = M.value(callback) {
        val me = M.self()
        val to = M.user(application.userID).userID
        val old = M.applications.firstOrNull { it.from == me && it.to == to }
        val code = when {
            to in list(me) -> 0
            old != null -> { old.wording = application.addWording; old.read = false; 30539 }
            else -> {
                val a = ImApplication(me, to, application.addWording)
                M.applications.add(0, a)
                listOf(me, to).forEach { u -> listOf(view(u, a)).let { l -> tell(u) { onFriendApplicationListAdded(l) } } }
                0
            }
        }
        V2TIMFriendOperationResult(to, code)
    }

    private fun find(a: V2TIMFriendApplication, comeIn: Boolean = true): ImApplication {
        val me = M.self()
        return M.applications.firstOrNull { if (comeIn) it.from == a.userID && it.to == me else it.from == me && it.to == a.userID }
            ?: throw ImError(30001, "no friend application with ${a.userID}")
    }

    /** responseType 0: the applicant gets me as a friend; 1: both get each other */
    fun acceptFriendApplication(application: V2TIMFriendApplication, responseType: Int, callback: V2TIMValueCallback<V2TIMFriendOperationResult>?) = M.value(callback) {
        val a = find(application)
        drop(a)
        befriend(a.from, a.to)
        if (responseType == 1) befriend(a.to, a.from)
        V2TIMFriendOperationResult(a.from, 0)
    }

    fun refuseFriendApplication(application: V2TIMFriendApplication, callback: V2TIMValueCallback<V2TIMFriendOperationResult>?) = M.value(callback) {
        val a = find(application)
        drop(a)
        V2TIMFriendOperationResult(a.from, 0)
    }

    fun deleteFriendApplication(application: V2TIMFriendApplication, callback: V2TIMCallback?) = M.call(callback) {
        drop(find(application, application.type == V2TIMFriendApplication.V2TIM_FRIEND_APPLICATION_COME_IN))
    }

    fun setFriendApplicationRead(callback: V2TIMCallback?) = M.call(callback) {
        val me = M.self()
        M.applications.forEach { if (it.to == me) it.read = true }
    }

    fun getFriendApplicationList(callback: V2TIMValueCallback<V2TIMFriendApplicationResult>?) = M.value(callback) {
        val me = M.self()
        V2TIMFriendApplicationResult(M.applications.count { it.to == me && !it.read },
            M.applications.filter { it.to == me || it.from == me }.map { view(me, it) })
    }

    /** deleteType 1: only from my list; 2: from both lists */
    fun deleteFromFriendList(userIDList: List<String>, deleteType: Int, callback: V2TIMValueCallback<List<V2TIMFriendOperationResult>>?) = M.value(callback) {
        val me = M.self()
        userIDList.map {
            unfriend(me, it)
            if (deleteType == 2) unfriend(it, me)
            V2TIMFriendOperationResult(it, 0)
        }
    }
}
