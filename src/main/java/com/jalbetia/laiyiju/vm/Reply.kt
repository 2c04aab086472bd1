/*
 * Holds one reply with its author and the user replied to; replyTime defaults to when the object
 * is built.
 */
package com.jalbetia.laiyiju.vm

import java.util.Date

data class Reply (
    var content: String = "",
    var id: Int = 0,
    var nComment: String = "",
    var nMoment: String = "",
    var replyTime: Date = Date(),
    var beReplyUser: SimpleUserInfo? = null,
    var replyUser: SimpleUserInfo? = null
)
