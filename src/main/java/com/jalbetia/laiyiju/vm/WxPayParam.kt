/*
 * Mutable holder of payment parameters: all nine strings default to empty, and package is
 * backquoted because it is a Kotlin keyword.
 */
package com.jalbetia.laiyiju.vm

data class WxPayParam(
    var timestamp: String = "",
    var `package`: String = "",
    var payType: String = "",
    var sign: String = "",
    var appid: String = "",
    var signType: String = "",
    var prepayid: String = "",
    var noncestr: String = "",
    var partnerid: String = ""
)
