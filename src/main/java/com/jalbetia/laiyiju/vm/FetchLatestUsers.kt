/*
 * Loads up to 50 partners (type 2, first page) from the game server, then sends their uids joined
 * by commas to a second request and copies each returned online flag onto the matching user.
 */
package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.okhttp.get
import com.lxj.androidktx.okhttp.http
import com.lxj.androidktx.okhttp.post
import com.jalbetia.laiyiju.global.BaseResponse
import com.jalbetia.laiyiju.global.Const
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.fetchLatestUsers(): MutableList<User>? {
    val res = "game/gameInviteRecord/queryPartners".http(baseUrlTag = Const.GameBaseUrlTag)
            .params(
                mapOf(
                    "type" to 2,
                    "pageNum" to 1,
                    "pageSize" to 50
                ), true
            )
            .get<BaseResponse<ListWrapper<User>>>().await()
    // A reply that is present but unsuccessful returns null, while a null reply falls through and
    // gives an empty list.
    if (res != null && !res.isSuccess()) return null
    val users = res?.model?.list ?: mutableListOf()
    //在线状态
    val onlineRes = "game/gameRoom/userOnline".http(baseUrlTag = Const.GameBaseUrlTag)
            .params(mapOf(
                "uids" to users.map { it.uid }.joinToString(",")
            ))
            .post<BaseResponse<ArrayList<OnlineInfo>>>().await()
    // Users with no matching uid entry, or a failed or null online reply, keep their online value
    // as parsed.
    if (onlineRes != null && onlineRes.isSuccess()) {
        users.forEach { user ->
            onlineRes.model?.find { it.uid == user.uid }?.let { user.online = it.online }
        }
    }
    return users
}
