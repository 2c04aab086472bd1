/*
 * Holds one gift transfer between two users with their ids and nicknames; displayType labels the
 * record by nType.
 */
package com.jalbetia.laiyiju.vm

//赠送礼物记录
data class GiftRecord (
    var id:Int=0,
    var nProp: Int = 0,
    var nPropDesc: String?=null,
    var nNum: Int = 0,
    var nSrc: Int = 0,
    var nSrcId: Int = 0,
    var nTagUid: Int = 0,
    var nType: Int = 0,
    var nUid: Int= 0,
    var sNick: String ?= null,
    var sTagNick: String?=null,
    var dDate: String? = "",
    var sUrls: String? = ""
){
    //1收到 0赠送
    val displayType: String
        get(){
            // nType 1 gives 收到, and 0 or any other value gives 送给.
            return if (nType == 1) "收到" else "送给"
        }
}
