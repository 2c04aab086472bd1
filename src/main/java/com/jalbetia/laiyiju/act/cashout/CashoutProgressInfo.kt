/*
 * Mutable pair of display text and time for one progress step.
 */
package com.jalbetia.laiyiju.act.cashout

data class CashoutProgressInfo(var text:String="",var time:String="")
