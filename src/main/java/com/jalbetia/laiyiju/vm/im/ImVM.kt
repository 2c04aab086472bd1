/*
 * Singleton that opens and closes the IM SDK session, keeps the current user's profile in sync
 * with it, and publishes friend applications and the unread total through StateLiveData. Its init
 * runs on first use of the object: it starts MsgReceiver and registers one friendship listener,
 * which refetches applications or broadcasts a friend-list update. After login succeeds, the
 * profile, applications and conversations are refreshed in that order.
 */
package com.jalbetia.laiyiju.vm.im

import com.blankj.utilcode.util.LogUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.core.sp
import com.lxj.androidktx.livedata.StateLiveData
import com.jalbetia.laiyiju.App
import com.jalbetia.laiyiju.vm.im.bean.ImUserDto
import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMConversationResult
import com.tencent.imsdk.v2.V2TIMFriendApplication
import com.tencent.imsdk.v2.V2TIMFriendApplicationResult
import com.tencent.imsdk.v2.V2TIMFriendInfo
import com.tencent.imsdk.v2.V2TIMFriendshipListener
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMUserFullInfo
import com.tencent.imsdk.v2.V2TIMValueCallback
import java.io.File

/**
 * IM session of the logged-in user: login/logout, own profile, friend applications, unread total
 * and the local directories for downloaded media.
 */
object ImVM {
    //当前用户
    var user = ImUserDto()

    //好友申请
    val friendApplicationInfo = StateLiveData<V2TIMFriendApplicationResult>()

    //未读消息总数
    val unReadCount = StateLiveData<Int>()

    val imageDir by lazy { dir("image") }
    val soundDir by lazy { dir("sound") }
    val videoDir by lazy { dir("video") }

    /**
     * Creates files/im/<name> if needed. Each lazy property above calls it once per process.
     */
    private fun dir(name: String) = File(App.context.filesDir, "im/$name").apply { mkdirs() }.absolutePath

    init {
        MsgReceiver.init()
        V2TIMManager.getFriendshipManager().addFriendListener(object : V2TIMFriendshipListener() {
            override fun onFriendApplicationListAdded(applicationList: List<V2TIMFriendApplication>) = getFriendApplicationInfo()
            override fun onFriendApplicationListDeleted(userIDList: List<String>) = getFriendApplicationInfo()
            override fun onFriendListAdded(users: List<V2TIMFriendInfo>) {
                LiveEventBus.get<Any>(ImEvent.UpdateFriendList).post("")
            }
            override fun onFriendListDeleted(userList: List<String>) {
                LiveEventBus.get<Any>(ImEvent.UpdateFriendList).post("")
            }
        })
    }

    /**
     * An empty string means no IM user is logged in.
     */
    fun myId(): String = V2TIMManager.getInstance().getLoginUser() ?: ""

    /**
     * The app's login token serves as the IM user sig.
     */
    fun login(dto: ImUserDto) {
        // Stored before the SDK answers, so user holds dto even when login fails.
        user = dto
        V2TIMManager.getInstance().login(dto.userId, sp().getString("token", "") ?: "", object : V2TIMCallback {
            override fun onSuccess() {
                LogUtils.d("IM登录成功 ${dto.userId}")
                // The session exists now, so setUserInfo sets the profile instead of calling login
                // again.
                setUserInfo(dto)
                getFriendApplicationInfo()
                LiveEventBus.get<Any>(ImEvent.UpdateConversation).post("")
            }

            override fun onError(code: Int, desc: String?) {
                LogUtils.e("IM登录失败: $desc($code)")
            }
        })
    }

    fun logout() {
        // Cleared right away, but the unread count is reset to 0 only once logout succeeds.
        user = ImUserDto()
        V2TIMManager.getInstance().logout(object : V2TIMCallback {
            override fun onSuccess() {
                unReadCount.postValueAndSuccess(0)
                LiveEventBus.get<Any>(ImEvent.UpdateConversation).post("")
            }

            override fun onError(code: Int, desc: String?) {
                LogUtils.e("IM退出失败: $desc($code)")
            }
        })
    }

    /**
     * Logs in first when no IM session is open (an app started with a saved token).
     */
    fun setUserInfo(dto: ImUserDto) {
        // Without a session this logs in. Login's success calls back here with a session open, so
        // the profile is set on that second pass.
        if (myId().isEmpty()) {
            login(dto)
            return
        }
        user = dto
        val info = V2TIMUserFullInfo().apply {
            nickName = dto.name
            faceUrl = dto.avatar
            // The member value is stored as bytes under the "member" key of the custom info.
            customInfo = hashMapOf("member" to dto.member.toByteArray())
        }
        V2TIMManager.getInstance().setSelfInfo(info, object : V2TIMCallback {
            override fun onSuccess() {
                LogUtils.d("IM资料设置成功")
            }

            override fun onError(code: Int, desc: String?) {
                LogUtils.e("IM资料设置失败: $desc($code)")
            }
        })
    }

    /**
     * 获取好友申请
     */
    fun getFriendApplicationInfo() {
        V2TIMManager.getFriendshipManager().getFriendApplicationList(object : V2TIMValueCallback<V2TIMFriendApplicationResult> {
            override fun onSuccess(result: V2TIMFriendApplicationResult) {
                friendApplicationInfo.postValueAndSuccess(result)
            }

            override fun onError(code: Int, desc: String?) {
                LogUtils.e("获取好友申请失败: $desc($code)")
                // Observers get the failure as an error state with the same text as the log.
                friendApplicationInfo.postError("获取好友申请失败: $desc($code)")
            }
        })
    }

    /**
     * 更新未读消息总数，不含游戏房间群
     */
    fun updateUnRead() {
        // Only the first 1000 conversations from sequence 0 are counted.
        V2TIMManager.getConversationManager().getConversationList(0, 1000, object : V2TIMValueCallback<V2TIMConversationResult> {
            override fun onSuccess(result: V2TIMConversationResult) {
                // One-to-one conversations have no groupID and are kept. For example, a chat with
                // 3 unread plus group GAMEROOM_CHAT_5 with 7 unread gives 3.
                unReadCount.postValueAndSuccess(result.conversationList
                    .filter { it.groupID.isNullOrEmpty() || !it.groupID.startsWith("GAMEROOM_CHAT") }
                    .sumOf { it.unreadCount })
            }

            override fun onError(code: Int, desc: String?) {
                // On failure the last count stays.
                LogUtils.e("未读数获取失败: $desc($code)")
            }
        })
    }
}
