/*
 * Holds a nTagUid with an nStatus value.
 */
package com.jalbetia.laiyiju.vm

data class FocusInfo(
    var nTagUid:Int ,
    var nStatus:Int ,
)
