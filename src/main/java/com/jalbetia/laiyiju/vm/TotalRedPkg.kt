package com.jalbetia.laiyiju.vm

/**
 * uid is a String defaulting to "0", while TradeDetail keeps uid as Int.
 */
data class TotalRedPkg(
    var num: Int = 0, // 总共个数
    var totalAmount: Float = 0F, // 总共积分
    var uid: String = "0", // 用户id
)
