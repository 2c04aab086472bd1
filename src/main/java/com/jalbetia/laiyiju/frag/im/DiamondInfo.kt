/*
 * Holds a count and an icon resource id, both defaulting to zero.
 */
package com.jalbetia.laiyiju.frag.im

data class DiamondInfo (
    var num:Int=0,
    var icon:Int=0
)
