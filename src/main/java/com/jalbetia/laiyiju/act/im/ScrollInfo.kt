/*
 * Mutable data class holding an integer position and a keyword string.
 */
package com.jalbetia.laiyiju.act.im

data class ScrollInfo(var position: Int, var keyword: String)
