/*
 * Same shape as EmojiMapping: text code, icon resource, delete flag.
 */
package com.jalbetia.laiyiju.frag.im

data class EmojiMapping2(var code: String, var icon: Int, var isDel: Boolean = false)
