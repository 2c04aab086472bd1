/*
 * Holds string constants naming IM events such as new, revoked, updated or downloading messages,
 * read receipts, reloads, friend changes, kick-out, expired login signatures, and group dismissal,
 * transfer, member, info and quit changes. Each value is the same text as its constant's name.
 */
package com.jalbetia.laiyiju.vm.im

/**
 * Keys are compared as plain strings, so every value here must stay distinct. Two constants
 * sharing a value could not be told apart.
 */
object ImEvent {
    //接收到新的消息
    const val ReceiveNewMsg = "ReceiveNewMsg"
    //消息被撤回通知
    const val MessageRevoked = "MessageRevoked"
    //消息已读回执
    const val MessageReadReceipt = "MessageReadReceipt"
    //重新加载消息列表
    const val ReloadMsgList = "ReloadMsgList"
    //滚动到某条消息的位置
    const val ScrollToMessage = "ScrollToMessage"
    //加载更多的消息
    const val LoadMessageHistory = "LoadMessageHistory"
    //更新会话列表
    const val UpdateConversation = "UpdateConversation"
    //被踢下线了
    const val KickOut = "KickOut"
    //重新加载群列表
    const val ReloadGroupList = "ReloadGroupList"
    //删除好友
    const val DeleteFriend = "DeleteFriend"
    //更新好友列表
    const val UpdateFriendList = "UpdateFriendList"
    //登录的 sign 过期了
    const val UserSigExpired = "UserSigExpired"
    //更新消息
    const val UpdateMsg = "UpdateMsg"
    //清空消息列表
    const val ClearAllMsg = "ClearAllMsg"
    //图片/视频下载
    const val MessageDownloading = "MessageDownloading"
    //解散群聊
    const val DismissGroup = "DismissGroup"
    //转让群聊
    const val TransferGroup = "TransferGroup"
    //群成员变化
    const val UpdateGroupMembers = "UpdateGroupMembers"
    //群聊信息改变
    const val UpdateGroupInfo = "UpdateGroupInfo"
    //退出群聊
    const val QuitGroup = "QuitGroup"
}
