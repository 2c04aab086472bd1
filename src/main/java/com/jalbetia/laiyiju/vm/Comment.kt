/*
 * Holds one comment record with its users, publish time and replies; the text defaults to empty,
 * id and commentUid to 0, and the other fields to null.
 */
package com.jalbetia.laiyiju.vm

import java.util.Date

data class Comment( var comment: String = "", var id: Int = 0,
                    var commentUid: Int = 0, var momentId: Int? = null,
                    var nTag: Int? = null, var tagType: Int? = null,
                    var tagUid: Int? = null, var replayCnt: Int? = null,
                    var publishTime: Date? = null,
                    var commentUser: SimpleUserInfo? = null,
                    var beCommentUser: SimpleUserInfo? = null,
                    var replies: ArrayList<Reply>? = null)
