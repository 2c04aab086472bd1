/*
 * Bundles one chat message list update: wrappers, the changed index range, an action string
 * (default "insert") and scroll flags.
 */
package com.jalbetia.laiyiju.vm.im

import com.jalbetia.laiyiju.vm.im.bean.MessageWrapper

data class MessageListResult(
    var isScrollEnd: Boolean = true,
    var fastScroll: Boolean = true,
    var changeRange: IntRange? = null,
    var changeAction: String = "insert",
    var list: ArrayList<MessageWrapper> = arrayListOf()
)
