/*
 * Mutable record of two ids, two codes and a BigDecimal ratio, all defaulting to null.
 */
package com.jalbetia.laiyiju.vm

import java.math.BigDecimal

data class MoneyConvert(
    var id: Int? = null,
    var nFrom: Int? = null,
    var nTo: Int? = null,
    var nRatio: BigDecimal? = null,
    var sFromCode: String? = null,
    var sToCode: String? = null,
)
