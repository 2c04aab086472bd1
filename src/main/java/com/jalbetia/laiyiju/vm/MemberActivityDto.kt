/*
 * Holds one membership activity's dates, description and nullable prices, with a helper that
 * renders the price gap as text.
 */
package com.jalbetia.laiyiju.vm

import com.blankj.utilcode.util.NumberUtils

data class MemberActivityDto(
    var id: Int? = null,
    var dStart: String? = null,
    var dEnd: String? = null,
    var sDesc: String? = null,
    var nDisPrice: Int? = null,
    var nDiscounts: Int? = null,
    var nMDiscounts: Int? = null,
    var nMPrice: Int? = null,
    var nMUnPrice: Int? = null,
    var nPrice: Int? = null,
    var nType: Int? = null,
    var nScope: Int? = null,
    var nYDiscounts: Int? = null,
    var nYPrice: Int? = null,
    var nYUnPrice:Int? = null
) {
    fun getMonthPriceOffset():String{
        // Null prices count as 0. For example, nPrice 1500 and nDisPrice 1200 give 300/100f,
        // formatted with two fraction digits as "3.00".
        return NumberUtils.format(((nPrice ?: 0) - (nDisPrice ?: 0))/100f,2)
    }
}
