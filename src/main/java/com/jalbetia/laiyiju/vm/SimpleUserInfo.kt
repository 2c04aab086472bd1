/*
 * Serializable user profile that turns raw server codes into display values: a name falling back
 * from nickname to username, a name color, and drawable ids for sex and member tier.
 */
package com.jalbetia.laiyiju.vm

import android.graphics.Color
import com.jalbetia.laiyiju.R
import java.io.Serializable

data class SimpleUserInfo(
    var currFocusOn: Boolean? = true,   // 是否被关注
    var headImg: String? = "", // 头像
    var nLevel: Int? = 0,
    var uid: Int? = 0,
    var userName: String? = "",
    var userNickname: String? = "",
    var sSex: String? = null, // 0.男 1.女
    var nMemberType: Int? = 0, // 0非会员 1白银 2 黄金 3 紫金
    var status:String = "",
    var nteamNo:String = ""
) : Serializable {

    // 昵称为空时退回用户名
    fun getDisplayName()
    = if (userNickname.isNullOrEmpty()) userName.toString() else userNickname


    /**
     * Null member type counts as 0, so only tiers above 0 get the accent color.
     */
    fun getNameColor(): Int {
        return Color.parseColor(if ((nMemberType ?: 0) > 0) "#EC6F55" else "#111111")  //  非会员
    }

    /**
     * Both icon lookups return 0 for null or unknown codes, meaning no icon.
     */
    fun getSexIcon(): Int {
        return when (sSex) {
            "0" -> R.mipmap.nan_icon
            "1" -> R.mipmap.nv_icon
            else -> 0
        }
    }
    fun getMemberIcon():Int{
        return when(nMemberType){
            1 -> R.mipmap.baiyin
            2 -> R.mipmap.huangjin
            3 -> R.mipmap.zijin
            else -> 0
        }
    }
}
