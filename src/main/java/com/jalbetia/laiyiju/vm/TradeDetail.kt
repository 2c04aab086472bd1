package com.jalbetia.laiyiju.vm

/**
 * Every field is nullable; the sign of num separates received from sent.
 */
data class TradeDetail(
    var id: Int? = null, // 自增id
    var num: Int? = null, // 为正时收到了红包，为负时发出了红包
    var point: Int? = null, // 交易积分
    var sourceDesc: String? = null, // 交易描述
    var transDate: String? = null, // 交易时间
    var uid: Int? = null, // 用户id
)
