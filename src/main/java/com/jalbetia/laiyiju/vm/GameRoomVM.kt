/*
 * Sends the game-room HTTP requests and posts each outcome to its own StateLiveData. Every action
 * method runs its request inside launchAndSmartPost on its live data. When the reply is an error,
 * it posts the server message and returns null from the block; otherwise it returns the reply's
 * model. createRoom and joinRoom join the room's IM chat group only after the server call
 * succeeds, and exitRoom quits the group the same way. load fills the paged room list using gameId
 * and gameModes, which callers set before loading.
 */
package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.livedata.StateLiveData
import com.lxj.androidktx.okhttp.get
import com.lxj.androidktx.okhttp.http
import com.lxj.androidktx.okhttp.post
import com.jalbetia.laiyiju.global.BaseResponse
import com.jalbetia.laiyiju.global.Const
import com.jalbetia.laiyiju.vm.im.IMDeferredWrapper
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Paging comes from PagerListVM: load sends its page and pageSize and hands the result to
 * processData.
 */
class GameRoomVM : PagerListVM<GameRoom>() {

    /**
     * Gets the created room only after its chat group has been joined, so an observer can open the
     * chat at once.
     */
    val createRoomResult = StateLiveData<GameRoom>()
    /**
     * Carries the room id that was joined, not a server model.
     */
    val joinRoomResult = StateLiveData<String>()
    val exitRoomResult = StateLiveData<Boolean>()
    val kickOutResult = StateLiveData<Boolean>()
    val matchResult = StateLiveData<GameRoom>()
    val readyResult = StateLiveData<Boolean>()
    val unreadyResult = StateLiveData<Boolean>()
    val startResult = StateLiveData<Boolean>()
    /**
     * Filled by getUserRunningGame, which is the only request here that sends no parameters.
     */
    val getUserRunningGameResult = StateLiveData<RunningGameInfo>()

    fun createRoom(gameId: String, roomName: String, nType: String, mode: String, pwd: String, nPerson: String) {
        createRoomResult.launchAndSmartPost {
            val res = "game/gameRoom/create".http(baseUrlTag = Const.GameBaseUrlTag)
                .params(mapOf("nGame" to gameId, "sName" to roomName, "nType" to nType, "sPwd" to pwd, "nPerson" to nPerson,"nGameMode" to mode), true)
                .post<BaseResponse<GameRoom>>().await()
            // A null response skips this branch, so the block goes on without calling postError.
            // The same holds for the requests below except joinRoom and exitRoom, which post an
            // error on a null response too.
            if (res != null && res.isError()) {
                createRoomResult.postError(res.msg)
                return@launchAndSmartPost null
            }
            // This assumes a successful create reply always holds a model with a chatGroupId.
            val chatGroupId = res!!.model!!.chatGroupId!!
            // Waiting here delays the room value until the IM join finishes.
            IMDeferredWrapper.joinGroupDeferred(chatGroupId).await()
            res.model
        }
    }

    /**
     * load reads these two filters on every call, so set them before a refresh or page load. They
     * are sent as they are, even when empty.
     */
    var gameId: String = ""
    var gameModes: String = ""

    override fun load() {
        // The request runs in GlobalScope, so it is not cancelled with this ViewModel.
        GlobalScope.launch {
            val response = "game/gameRoom/queryGameRooms".http(baseUrlTag = Const.GameBaseUrlTag)
                .params(mapOf("nGame" to gameId,"nGameMode" to gameModes, "pageNum" to page, "pageSize" to pageSize), true)
                .get<BaseResponse<ListWrapper<GameRoom>>>().await()
            // With no reply, processData receives null instead of a list.
            processData(response?.model)
        }
    }

    val gameRoomDetail = StateLiveData<GameRoom>()

    /**
     * Fetches a room by its id and does not touch IM group membership.
     */
    fun getRoomDetail(roomId: String) {
        gameRoomDetail.launchAndSmartPost {
            val res = "game/gameRoom/getRoom".http(baseUrlTag = Const.GameBaseUrlTag)
                .params(mapOf("id" to roomId))
                .get<BaseResponse<GameRoom>>().await()
            if (res != null && res.isError()) {
                gameRoomDetail.postError(res.msg)
                return@launchAndSmartPost null
            }
            res?.model
        }
    }

    /**
     * chatGroupId may be null. In that case a second request fetches the room to find its group
     * before joining.
     */
    fun joinRoom(roomId: String, chatGroupId: String?) {
        joinRoomResult.launchAndSmartPost {
            val res = "game/gameRoom/joinRoom".http(baseUrlTag = Const.GameBaseUrlTag)
                .params(mapOf("roomId" to roomId))
                .post<BaseResponse<Any>>().await()
            if (res == null || res.isError()) {
                joinRoomResult.postError(res?.msg)
                return@launchAndSmartPost null
            }
            // Look up the room's chat group when the caller doesn't know it
            val groupId = chatGroupId ?: run {
                val roomRes = "game/gameRoom/getRoom".http(baseUrlTag = Const.GameBaseUrlTag)
                    .params(mapOf("id" to roomId))
                    .get<BaseResponse<GameRoom>>().await()
                // A failed lookup posts an error even though the server has already accepted the
                // join.
                if (roomRes == null || roomRes.isError()) {
                    joinRoomResult.postError(roomRes?.msg)
                    return@launchAndSmartPost null
                }
                roomRes.model?.chatGroupId
            }
            IMDeferredWrapper.joinGroupDeferred(groupId ?: "").await()
            // The room id comes back as the result once both the server join and the IM join have
            // finished.
            roomId
        }
    }

    fun exitRoom(roomId: String, chatGroupId: String) {
        exitRoomResult.launchAndSmartPost {
            val res = "game/gameRoom/joinOutRoom".http(baseUrlTag = Const.GameBaseUrlTag)
                .params(mapOf("uid" to AppVM.userData.value!!.id.toString(), "roomId" to roomId))
                .post<BaseResponse<Boolean>>().await()
            if (res == null || res.isError()) {
                exitRoomResult.postError(res?.msg)
                return@launchAndSmartPost null
            }
            // The IM group is left only after the server accepts the exit. On a server error, or
            // with no reply, the user stays in the chat group.
            IMDeferredWrapper.quitGroupDeferred(chatGroupId).await()
            // A null model still reports true once the chat group has been quit.
            res.model ?: true
        }
    }

    /**
     * uid is the player being removed. The caller's own membership in the chat group is left
     * unchanged.
     */
    fun kickOutRoom(roomId: String, uid: String) {
        kickOutResult.launchAndSmartPost {
            val res = "game/gameRoom/kickOutRoom".http(baseUrlTag = Const.GameBaseUrlTag)
                .params(mapOf("uid" to uid, "roomId" to roomId))
                .post<BaseResponse<Boolean>>().await()
            if (res != null && res.isError()) {
                kickOutResult.postError(res.msg)
                return@launchAndSmartPost null
            }
            res?.model
        }
    }

    /**
     * Asks the server to pick a room for this game. The room comes back without any chat group
     * join, unlike createRoom and joinRoom.
     */
    fun matchGame(gameId: String) {
        matchResult.launchAndSmartPost {
            val res = "game/gameRoom/matchRoom".http(baseUrlTag = Const.GameBaseUrlTag)
                .params(mapOf("nGame" to gameId))
                .post<BaseResponse<GameRoom>>().await()
            if (res != null && res.isError()) {
                matchResult.postError(res.msg)
                return@launchAndSmartPost null
            }
            res?.model
        }
    }

    /**
     * ready, unready and startGame each post to their own StateLiveData and differ only in the
     * endpoint they call.
     */
    fun ready(roomId: String) {
        readyResult.launchAndSmartPost {
            val res = "game/gameRoom/ready".http(baseUrlTag = Const.GameBaseUrlTag)
                .params(mapOf("roomId" to roomId))
                .post<BaseResponse<Boolean>>().await()
            if (res != null && res.isError()) {
                readyResult.postError(res.msg)
                return@launchAndSmartPost null
            }
            res?.model
        }
    }

    fun unready(roomId: String) {
        unreadyResult.launchAndSmartPost {
            val res = "game/gameRoom/unReady".http(baseUrlTag = Const.GameBaseUrlTag)
                .params(mapOf("roomId" to roomId))
                .post<BaseResponse<Boolean>>().await()
            if (res != null && res.isError()) {
                unreadyResult.postError(res.msg)
                return@launchAndSmartPost null
            }
            res?.model
        }
    }

    /**
     * Whether the caller may start the game is decided only by the server reply.
     */
    fun startGame(roomId: String) {
        startResult.launchAndSmartPost {
            val res = "game/gameRoom/play".http(baseUrlTag = Const.GameBaseUrlTag)
                .params(mapOf("roomId" to roomId))
                .post<BaseResponse<Boolean>>().await()
            if (res != null && res.isError()) {
                startResult.postError(res.msg)
                return@launchAndSmartPost null
            }
            res?.model
        }
    }

    fun getUserRunningGame() {
        // When logged out, this returns before launching, so the observers never get a value or an
        // error.
        if (!AppVM.isLogin()) return
        getUserRunningGameResult.launchAndSmartPost {
            val res = "game/gameRoom/getUserRunningGame".http(baseUrlTag = Const.GameBaseUrlTag)
                .post<BaseResponse<RunningGameInfo>>().await()
            if (res != null && res.isError()) {
                getUserRunningGameResult.postError(res.msg)
                return@launchAndSmartPost null
            }
            res?.model
        }
    }


}
