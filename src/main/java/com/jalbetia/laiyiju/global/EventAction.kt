/*
 * Names string action keys grouped by area: login, chat, rewards and moments. Each value equals
 * its constant's name. Keys are compared as plain strings, so two constants with the same value
 * could not be told apart.
 */
package com.jalbetia.laiyiju.global

object EventAction {
    const val LoginSuccess = "LoginSuccess"

    //IM部分
    const val FinishChildModeSetPsw = "FinishChildModeSetPsw"
    const val IMSelectImage = "IMSelectImage"
    const val SelectChatHistory = "SelectChatHistory"
    const val SelectMembers = "SelectMembers"
    const val PlayersChange = "PlayersChange" // 游戏中玩家变化
    const val SendGameRoom = "SendGameRoom" // 通知聊天室刷新游戏房间信息
    const val SetRefMsg = "SetRefMsg"

    //打赏部分
    const val SendDiamond = "SendDiamond"
    const val SendGift = "SendGift"

    //朋友圈部分
    const val PubMoment = "PubMoment"

    const val SelectShareMomentTo = "SelectShareMomentTo" // 分享给
    const val SelectMomentVisible = "SelectMomentVisible" // 选择可见人
    const val SelectMomentTopic = "SelectMomentTopic" // 设置话题
    const val RefreshTopics = "RefreshTopics" // 刷新话题标签
    const val SelectFriends = "SelectFriends" // 选择好友（也在朋友圈）
    const val InvitePartner = "InvitePartner" // 邀请好友
}
