package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.core.putObject
import com.lxj.androidktx.core.sp
import com.lxj.androidktx.okhttp.get
import com.lxj.androidktx.okhttp.http
import com.lxj.androidktx.okhttp.post
import com.jalbetia.laiyiju.global.BaseResponse
import com.jalbetia.laiyiju.global.Const
import kotlinx.coroutines.CoroutineScope

/*
* 获取游戏模式
* */
suspend fun CoroutineScope.getGameModeList(): ArrayList<GameMode>? {
    // Goes to the game base URL rather than the default one.
    val res = "game/conf/queryModel".http(baseUrlTag = Const.gameBaseUrlTag)
        .post<BaseResponse<ArrayList<GameMode>>>().await()?.model
    // Stored under "game_mode" on every call, even when the response has no model.
    sp().putObject("game_mode", res)
    return res
}

/*
* 获取客服Id
* */
suspend fun CoroutineScope.getKefuId(): ArrayList<String> {
    val res = "user/getCustomerService".http()
        .get<BaseResponse<ArrayList<User>>>().await()?.model

    // A null or empty model yields an empty list, never null.
    return if (res.isNullOrEmpty()) arrayListOf() else res.map { it.id.toString() } as ArrayList<String>
}
