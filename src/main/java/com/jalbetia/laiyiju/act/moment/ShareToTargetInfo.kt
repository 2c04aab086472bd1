/*
 * Mutable holder for a share target's id, C2C flag, avatar and name.
 */
package com.jalbetia.laiyiju.act.moment

import android.graphics.Bitmap

data class ShareToTargetInfo(
    var isC2C:Boolean = false,
    var targetId:String = "",
    var avatar:Bitmap?=null,
    var name:String ?=null
)
