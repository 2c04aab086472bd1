/*
 * One emoji cell: text code, icon resource, and delete flag.
 */
package com.jalbetia.laiyiju.frag.im

data class EmojiMapping(var code: String, var icon: Int, var isDel: Boolean = false)
