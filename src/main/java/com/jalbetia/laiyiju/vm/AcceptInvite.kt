/*
 * Sends the caller's accept or refuse decision for a game invite record to the game server through
 * a suspending POST, and returns the server's Boolean result or null.
 */
package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.okhttp.http
import com.lxj.androidktx.okhttp.post
import com.jalbetia.laiyiju.global.BaseResponse
import com.jalbetia.laiyiju.global.Const

/**
 * 接受,拒绝 邀请
 */
suspend fun processInvite(
    inviteId: String,
    type: String,
    reason: String,
    noMsgInTime: Boolean//5分钟内不再收到消息
): Boolean? {
    val param = hashMapOf("id" to inviteId, "type" to type, "reason" to reason)
    if (noMsgInTime) {
        // Added only when the caller asks for quiet, so the field is absent otherwise.
        param["refuseTime"] = "300"
    }
    val res = "game/gameInviteRecord/accept".http(baseUrlTag = Const.GameBaseUrlTag)
        .params(param).post<BaseResponse<Boolean>>().await()
    // A reported failure returns null here, and a missing response also ends as null through
    // res?.model.
    if (res != null && !res.isSuccess()) {
        return null
    }
    return res?.model
}
