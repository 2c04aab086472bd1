/*
 * Serializable topic record whose server fields are all nullable, plus a non-null selected flag
 * that starts false and a like state.
 */
package com.jalbetia.laiyiju.vm

import java.io.Serializable

data class SnsTopic(
    var desc:String? = null, // 说明
    var id:Int? = null,
    var momentCnt:Int? = null, // 话题包含数,
    var likeCnt:Int? = null,
    var part:Int? = null,
    var name:String? = null,
    var topicName:String? = null,
    var urls:String? = null,
    var selected:Boolean = false,

    var currLike:Boolean? = false // 是否点赞
) : Serializable
