/*
 * Holds five nullable integer notification settings, each defaulting to zero.
 */
package com.jalbetia.laiyiju.vm

data class NotifyConfig(
    var nCofNo: Int? = 0,
    var nCofYes: Int? = 0,
    var nShowContent: Int? = 0,
    var nSound: Int? = 0,
    var nVibrate: Int? = 0
)
