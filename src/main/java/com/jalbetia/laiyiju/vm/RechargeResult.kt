/*
 * Carries a recharge order's body, order, prepay and trade numbers, and payEdParam.
 */
package com.jalbetia.laiyiju.vm

data class RechargeResult(
  var body: String? = null,
  var orderNo: String? = null,
  var prepayId: String? = null,
  var tradeNo: String? = null,

  var payEdParam:AliPayParam?=null

  )
