/*
 * Holds a user profile whose fields are mostly nullable with zero or empty defaults, and turns
 * them into display values: names, sex labels, drawable ids, colors, level progress and shortened
 * counts. Every getter reads only the current fields, so values set later show up on the next
 * call. The converters copy chosen fields into SimpleUserInfo and ImUserDto, and the companion
 * builds a User from a Tencent IM friend record.
 */
package com.jalbetia.laiyiju.vm

import android.graphics.Color
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.vm.im.bean.ImUserDto
import com.tencent.imsdk.v2.V2TIMFriendInfo

open class User(
    var accessToken: String = "",
    var dBirthday: String? = "",
    var dRegister: String? = "",
    var id: Int? = 0,
    var uid: Int? = 0,
    var sIde: String? = "", // 账号ID
    var nEnable: Int? = 0, // 是否允许登陆
    var nIdType: Int? = 0, // 用户类型
    var nMemberType: Int? = 0, // 会员类型
    var nYouthModel: Int? = 0, // 是否开启青少年模式
    var sYouthPwd: String? = "", // 青少年模式密码
    var sBackgroundImg: ArrayList<String>? = null,//个人中心背景图片
    var sCons: String? = null, // 星座
    var sCorpName: String? = null, // 所属企业名称
    var sLevel: Int? = null, // 等级
    var sName: String? = null, // 真实姓名
    var sNickName: String? = null, // 昵称
    var sNo: String? = null, // 个性号码
    var sPhone: String? = null, // 电话号码
    var sPhoto: String? = null, // 头像地址
    var sSex: String? = null, // 0：男，1：女
    var sSource: String? = null, // 注册来源
    var focusMeCnt: Int? = 0, //关注数量
    var followerCnt: Int? = 0,//粉丝数量
    var visitorCnt: Int? = 0,//访客数量
    var currUserFocus: Int? = 0,//是否已关注此人
    var nPoint: Int? = 0,//当前积分
    var nLevelPoint: Int? = 0,//当前等级基准分
    var nNextLevelPoint: Int? = 0,//下级等级基准分
    var bSetPayPws: Boolean? = false,//是否设置支付密码
    var online: Boolean? = null,
    var nType: Int? = null
) {

    /**
     * Points between this level's base and the next level's base, with null read as 0; for
     * example, 100 and 300 give 200.
     */
    val currLevelTotalPoint: Int
        get() {
            return (nNextLevelPoint ?: 0) - (nLevelPoint ?: 0)
        }

    /**
     * Points earned inside the current level; with nPoint 250 and base 100 this is 150, and it
     * goes negative if nPoint is below the base.
     */
    val currLevelFinishPoint: Int
        get() {
            return (nPoint ?: 0) - (nLevelPoint ?: 0)
        }

    /**
     * Falls back to sIde when the nickname is null or empty, so the result is null only if sIde is
     * null too.
     */
    fun getDisplayName(): String? {
        if (sNickName.isNullOrEmpty()) {
            return sIde
        }
        return sNickName

    }

    fun getDisplaySex(): String {
        return when (sSex) {
            "0" -> "男"
            "1" -> "女"
            else -> ""
        }

    }

    /**
     * Returns 0 when sSex is neither "0" nor "1".
     */
    fun getSexIcon(): Int {
        return when (sSex) {
            "0" -> R.mipmap.nan_icon
            "1" -> R.mipmap.nv_icon
            else -> 0
        }
    }

    /**
     * Only member types 1 to 3 get an icon; every other value, and null, gives 0.
     */
    fun getMemberIcon(): Int {
        return when (nMemberType) {
            1 -> R.mipmap.baiyin
            2 -> R.mipmap.huangjin
            3 -> R.mipmap.zijin
            else -> 0
        }
    }

    fun getDisplayBirthday(): String {
        return if (dBirthday.isNullOrEmpty()) {
            ""
        } else {
            // Keeps the text before the first space, so "1990-01-01 00:00:00" becomes
            // "1990-01-01".
            dBirthday!!.split(" ")[0]
        }
    }

    fun getNameColor(): Int {
        // Any positive member type gets the highlight color.
        return if ((nMemberType ?: 0) > 0) {
            Color.parseColor("#EC6F55")
        } else {
            Color.parseColor("#111111")
        }
    }

    fun toSimpleUserInfo(): SimpleUserInfo {
        return SimpleUserInfo(
            null,
            sPhoto ?: "",
            sLevel ?: 0,
            id,
            sName,
            sNickName,
            sSex,
            nMemberType
        )
    }

    /**
     * From 10000 upward, integer division keeps whole ten-thousands, so 25300 shows as "2W+".
     */
    fun getFocusCount(): String {
        return if ((focusMeCnt ?: 0) < 10000) {
            (focusMeCnt ?: 0).toString()
        } else {
            ((focusMeCnt ?: 0) / 10000).toString() + "W+"
        }
    }

    fun getFansCount(): String {
        return if ((followerCnt ?: 0) < 10000) {
            (followerCnt ?: 0).toString()
        } else {
            ((followerCnt ?: 0) / 10000).toString() + "W+"
        }
    }

    fun getVisitorCount(): String {
        return if ((visitorCnt ?: 0) < 10000) {
            (visitorCnt ?: 0).toString()
        } else {
            ((visitorCnt ?: 0) / 10000).toString() + "W+"
        }
    }

    /**
     * toString on a null id or a null display name gives the text "null", not an empty string.
     */
    fun toImUserDto(): ImUserDto {
        return ImUserDto(
            id.toString(),
            getDisplayName().toString(),
            sPhoto.toString(),
            sSex ?: "",
            "",
            (nMemberType ?: 0).toString()
        )
    }


    companion object {
        /**
         * The IM userID fills both id and uid; a non-numeric ID leaves both null.
         */
        fun fromTimFriendInfo(friendInfo: V2TIMFriendInfo): User {
            return User(
                id = friendInfo.userID.toIntOrNull(),
                uid = friendInfo.userID.toIntOrNull(),
                sNickName = friendInfo.userProfile.nickName,
                sPhoto = friendInfo.userProfile.faceUrl,
                nMemberType = if (friendInfo.userProfile.customInfo["member"] == null) {
                    null
                } else {
                    // The custom "member" value arrives as bytes, is decoded to a String and
                    // parsed; text that is not a number gives null.
                    String(friendInfo.userProfile.customInfo["member"]!!).toIntOrNull()
                },
            )
        }
    }
}
