/*
 * Holds shared constants: a parsed divider color and a string tag.
 */
package com.jalbetia.laiyiju.global

import android.graphics.Color

object Const {

    val ListDivider = Color.parseColor("#f5f5f5")
    val GameBaseUrlTag = "GameBaseUrlTag"
}
