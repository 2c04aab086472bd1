/*
 * Carries one post's data as a serializable value and turns its counters and follow status into
 * display text; each count getter shows the number only when it is positive.
 */
package com.jalbetia.laiyiju.vm

import java.io.Serializable
import java.util.Date

data class Moment(
  var content: String? = null,
  var currUserFocus: Int? = null,

var giftCnt:Int?=null,
var id: Int? = null,
var like: Boolean? = false,
var likeCnt: Int? = null,
var publish: Date? = null,
var commentCnt: Int? = null,
var urls: ArrayList<String>? = null,
var snsTopic: ArrayList<SnsTopic>? = null,
var userName: SimpleUserInfo? = null,
var likeUser: ArrayList<SimpleUserInfo>? = null,
var forwardMoment: Moment? = null
): Serializable {
    val likeCount: String
        get() {
            // Null, zero or negative counts get the fixed label, so likeCnt 3 shows "3" while
            // likeCnt 0 shows the label.
            return if(likeCnt != null && likeCnt!! > 0)
            {
                "${likeCnt}"
            }else{
                "点赞"
            }
        }

    val commentCount: String
    get(){
        return if(commentCnt!= null && commentCnt!! > 0)
        {
            "$commentCnt"
        }else{
            "评论"
        }

    }
    val giftCount: String
        get(){
            return if(giftCnt!= null && giftCnt!! > 0)
            {
                "$giftCnt"
            }else{
                "送礼物"
            }

        }

    val displayFocusStatus: String
    get() {
       // Null or any value besides 1 and 0, such as 2, yields the last label.
       return when(currUserFocus){
           1-> "已关注"
           0-> "+ 关注"
           else -> "互相关注"
       }
    }

}
