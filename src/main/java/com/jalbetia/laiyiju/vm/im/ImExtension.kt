package com.jalbetia.laiyiju.vm.im

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.TimeUtils
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.vm.custommsg.RefMessageData
import com.tencent.imsdk.TIMMessageStatus
import com.tencent.imsdk.v2.V2TIMConversation
import com.tencent.imsdk.v2.V2TIMGroupChangeInfo
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo
import com.tencent.imsdk.v2.V2TIMGroupTipsElem
import com.tencent.imsdk.v2.V2TIMImageElem
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMUserFullInfo

fun V2TIMMessage.getDisplayType(): String {
    if(status==TIMMessageStatus.HasRevoked.status){
        return "${getSmartMsgName()}撤回了一条消息"
    }
    return when (this.elemType) {
        V2TIMMessage.V2TIM_ELEM_TYPE_NONE -> ""
        V2TIMMessage.V2TIM_ELEM_TYPE_TEXT -> this.textElem.text
        V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM -> {
            LogUtils.e(String(this.customElem.data))
            val customMessage = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()
                .fromJson<CustomMessage>(
                    String(this.customElem.data),
                    object : TypeToken<CustomMessage?>() {}.type
                )
            when (customMessage?.type) {
                CustomMessage.inviteGameRoom -> {
                    if (this.isSelf) {
                        "我发出一条游戏邀请"
                    } else {
                        "对方发来一条游戏邀请"
                    }
                }
                CustomMessage.acceptGameInvite -> {
                    "${if (this.isSelf) "我" else this.nickName}接受了游戏邀请"
                }
                CustomMessage.rejectGameInvite -> {
                    "${if (this.isSelf) "我" else this.nickName}拒绝了游戏邀请"
                }
                CustomMessage.sendGift -> {
                    if (this.isSelf) {
                        "我送出一个礼物"
                    } else {
                        "${this.nickName}送来一个礼物"
                    }
                }
                CustomMessage.sendRedPkg -> {
                    if (this.isSelf) {
                        "我送出一个红包"
                    } else {
                        "${this.nickName}送来一个红包"
                    }
                }
                CustomMessage.receiveGift -> {
                    if (this.isSelf) {
                        "我领取了礼物"
                    } else {
                        "${this.nickName}领取了礼物"
                    }
                }
                CustomMessage.receiveRedPkg -> {
                    if (this.isSelf) {
                        "我领取了红包"
                    } else {
                        "${this.nickName}领取了红包"
                    }
                }
                CustomMessage.shareTimeline -> {
                    if (this.isSelf) {
                        "我分享了一条动态"
                    } else {
                        "${this.nickName}分享了一条动态"
                    }
                }
                CustomMessage.refMessage -> {
                    GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()
                        .fromJson<RefMessageData>(
                            customMessage.data,
                            object : TypeToken<RefMessageData?>() {}.type
                        ).content
                }
                CustomMessage.systemMsg->{"系统消息"}
                else -> {
                    "未知自定义消息"
                }
            }
        }
        V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE -> "[图片]"
        V2TIMMessage.V2TIM_ELEM_TYPE_SOUND -> "[语音]"
        V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO -> "[视频]"
        V2TIMMessage.V2TIM_ELEM_TYPE_GROUP_TIPS -> {
            var tips = ""
            tips += if (this.groupTipsElem.memberList.size > 0) {
                val names=this.groupTipsElem.memberList.map { it.displayName }.joinToString("、")
                if (this.groupTipsElem.memberList.size>3){
                    "${names}等"
                }else{
                    names
                }
            } else {
                this.groupTipsElem.opMember.displayName
            }
            when (this.groupTipsElem.type) {
                V2TIMGroupTipsElem.V2TIM_GROUP_TIPS_TYPE_JOIN -> {
                    tips += "加入群组"
                }
                V2TIMGroupTipsElem.V2TIM_GROUP_TIPS_TYPE_INVITE -> {
                    tips += "被邀请进群"
                }
                V2TIMGroupTipsElem.V2TIM_GROUP_TIPS_TYPE_QUIT -> {
                    tips += "退出群组"
                }
                V2TIMGroupTipsElem.V2TIM_GROUP_TIPS_TYPE_KICKED -> {
                    tips += "被踢出群组"
                }
                V2TIMGroupTipsElem.V2TIM_GROUP_TIPS_TYPE_SET_ADMIN -> {
                    tips += "成为管理员"
                }
                V2TIMGroupTipsElem.V2TIM_GROUP_TIPS_TYPE_CANCEL_ADMIN -> {
                    tips += "被取消管理员"
                }
                V2TIMGroupTipsElem.V2TIM_GROUP_TIPS_TYPE_GROUP_INFO_CHANGE -> {
                    this.groupTipsElem.groupChangeInfoList.forEach {
                        when (it.type) {
                            V2TIMGroupChangeInfo.V2TIM_GROUP_INFO_CHANGE_TYPE_NAME -> {
                                tips += "修改群名称为${it.value}"
                            }
                            V2TIMGroupChangeInfo.V2TIM_GROUP_INFO_CHANGE_TYPE_FACE -> {
                                tips += "修改了群头像"
                            }
                            V2TIMGroupChangeInfo.V2TIM_GROUP_INFO_CHANGE_TYPE_OWNER -> {
                                tips += "转让群主给${it.value}"
                            }
                            V2TIMGroupChangeInfo.V2TIM_GROUP_INFO_CHANGE_TYPE_INTRODUCTION -> {
                                tips += "修改群介绍为${it.value}"
                            }
                            V2TIMGroupChangeInfo.V2TIM_GROUP_INFO_CHANGE_TYPE_NOTIFICATION -> {
                                tips += "修改群公告为${it.value}"
                            }
                        }
                    }
                }
                V2TIMGroupTipsElem.V2TIM_GROUP_TIPS_TYPE_MEMBER_INFO_CHANGE -> {
                    if (this.groupTipsElem.memberChangeInfoList.size>0){
                        val shutupTime = this.groupTipsElem.memberChangeInfoList[0].muteTime
                        tips += if (shutupTime > 0L) {
                            // muteTime is a duration in seconds
                            "被禁言${TimeUtils.getFitTimeSpan(shutupTime * 1000, 0L, 4)}"
                        } else {
                            "被取消禁言"
                        }
                    }

                }

            }
            tips
        }
        else -> "elemType:${this.elemType}"
    }
}
fun  V2TIMMessage.getSmartMsgName():String{
    if(isSelf){
        return "你"
    }else{
        return if(!this.groupID.isNullOrEmpty()){
            "对方"
        }else{
            this.nickName
        }
    }
}

public inline fun V2TIMMessage.getImageUrl(): String {
    if(this.elemType==V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE){
        return this.imageElem.imageList.firstOrNull { it.type == V2TIMImageElem.V2TIM_IMAGE_TYPE_LARGE }?.url ?: ""
    }
    return ""
}

public inline val V2TIMGroupMemberInfo.displayName: String
    get() {
        return when {
            !this.nameCard.isNullOrEmpty() -> this.nameCard
            !this.nickName.isNullOrEmpty() -> this.nickName
            else -> this.userID
        }
    }
    fun V2TIMUserFullInfo.getDisplayName():String{
        return if (this.userID=="administrator"){
            "示例应用管理员"
        }else{
            this.nickName
        }
    }

//显示名称
fun V2TIMConversation.getDisplayName():String{
    if(userID=="administrator"){
        return "示例应用管理员"
    }else{
        return showName
    }
}
//显示头像

fun V2TIMConversation.getDisplayAvatar():Any{
    if(userID=="administrator"){
        return R.mipmap.logo
    }else{
        return faceUrl
    }
}
fun V2TIMMessage.getDisplayAvatar():Any{
    if(userID=="administrator"){
        return R.mipmap.logo
    }else{
        return faceUrl
    }
}

fun V2TIMConversation.isGroupMsg()=type==V2TIMConversation.V2TIM_GROUP

fun V2TIMConversation.isC2CMsg()=type==V2TIMConversation.V2TIM_C2C

fun V2TIMConversation.getUnreadNum()=if(unreadCount<100){ unreadCount.toString()}else{"99+"}
//时间
fun V2TIMConversation.getDisplayTime()=if((lastMessage?.timestamp ?: 0L)==0L){ ""}else{ TimeUtils.getFriendlyTimeSpanByNow(lastMessage!!.timestamp*1000)}
