package com.jalbetia.laiyiju.vm

import java.io.Serializable

/**
 * 游戏信息
 */
data class Game(
    var id: String? = null,//游戏ID
    var userCnt: Int? = null,//围观的用户数量
    var orderCnt: Int? = null,//预约的用户数量
    var orderFlag: Int? = null,//我是否预约了
    var name: String? = null,//游戏名称
    var starDate: String? = null,//上线时间
    var urls: ArrayList<GameUrl>? = null,//游戏相关的URL
    var labels: ArrayList<GameLabel>? = null//游戏标签
) : Serializable
