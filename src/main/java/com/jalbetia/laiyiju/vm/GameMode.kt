package com.jalbetia.laiyiju.vm

/**
 * 游戏模式
 */
data class GameMode(
    var id: Int = 0,
    var sName: String? = "",
    var nDesc: String? = "",
    var nPerson: String? = "",
    var nTeam: Int? =-1,
)
