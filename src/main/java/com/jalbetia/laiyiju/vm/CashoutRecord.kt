/*
 * Holds one withdrawal record with nullable fields and turns its numeric state into a display
 * label.
 */
package com.jalbetia.laiyiju.vm

data class CashoutRecord(var caseId: String? = null,
                         //提现日期
                         var dWdDate: String? = null,

                         //提现金额
                         var nAmount: String? = null,

                         // 提现状态值：0待审核;1审核中;2待汇款;3汇款中;4提现完成;其他为提现失败
                         var nState: Int? = null,

                         //提现方式
                         var sWay: Int? = null) {

    /**
     * Any state outside 0 to 4, null included, falls to "提现失败"; for example, nState = 7 gives
     * "提现失败".
     */
    val displayState
        get()  = when(nState){
            0 -> "待审核"
            1 -> "审核中"
            2 -> "待汇款"
            3 -> "汇款中"
            4 -> "提现完成"
            else -> "提现失败"
        }
}
