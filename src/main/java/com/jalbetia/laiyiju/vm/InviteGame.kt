/*
 * Posts a partner invite for a game room to the game server through a suspending POST, and returns
 * the server's GameInvite or null.
 */
package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.okhttp.http
import com.lxj.androidktx.okhttp.post
import com.jalbetia.laiyiju.global.BaseResponse
import com.jalbetia.laiyiju.global.Const

/**
 *  请求邀请接口
 */
suspend fun invite(
    gameId: String,
    roomId: String,
    type: String,
    uid: String,
    reason: String
): GameInvite? {
    // All five arguments go out as form parameters under the server's keys; gameId is sent as
    // nGame.
    val res = "game/gameInviteRecord/invitePartner".http(baseUrlTag = Const.GameBaseUrlTag)
        .params(
            mapOf(
                "nGame" to gameId,
                "roomId" to roomId,
                "type" to type,
                "uid" to uid,
                "reason" to reason
            )
        ).post<BaseResponse<GameInvite>>().await()
    // A reported failure returns null here, and a null response also yields null below, so callers
    // cannot tell the two apart.
    if (res != null && !res.isSuccess()) {
        return null
    }
    return res?.model
}
