/*
 * A mutable data class holding two integers, bg and corner.
 */
package com.jalbetia.laiyiju.frag

data class HotIcon (var bg: Int, var corner: Int)
