/*
 * Holds a red packet's details and its list of claim records, with numeric fields kept as strings.
 */
package com.jalbetia.laiyiju.vm

data class RedPkgDetail(
    var dSendDate: String? = null,
    var nAmount: String? = null,
    var nClaimNum: String? = null,
    var nNick: String? = null,
    var nNum: String? = null,
    var nPhoto: String? = null,
    var sDesc: String? = null,
    var uid: String? = null,
    var dtls: ArrayList<RedPkgClaimInfo>? = null
) {
    /**
     * Parses nAmount and divides by 100, so "350" gives 3.5 and null gives 0.
     */
    val displayAmount: Float
        get() {
            return (if(nAmount != null) nAmount!!.toFloat() else 0f) / 100
        }
}
