package com.jalbetia.laiyiju.vm

/**
 * 游戏邀请
 */
class GameInvite(
    var headImg: String? = "",
    var nRoom: String? = "",
    var userNickname: String? = "",
    var sGameCoverUrl: String? = "",
    var sGameH5Url: String? = "",
    var sGameName: String? = "",
    var nInviter: String? = "",
    var nGame: String? = ""
) : User()
