/*
 * Mutable data holder for a reply's four fields, each with a default value.
 */
package com.jalbetia.laiyiju.vm

data class ReplyDto(
  var beReplyUser: Int = 0,
  var nComment: String="",
  var nMoment: String="",
  var content: String = ""
)
