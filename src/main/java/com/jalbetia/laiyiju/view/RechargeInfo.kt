/*
 * Mutable value holder pairing a recharge type, a decimal amount and an integer price.
 */
package com.jalbetia.laiyiju.view

import java.math.BigDecimal

data class RechargeInfo(
    var type: String,
    var num: BigDecimal,
    var price: Int
)
