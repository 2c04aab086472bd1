/*
 * Holds one red-packet claim record, with its raw nAmount scaled down for display.
 */
package com.jalbetia.laiyiju.vm

data class RedPkgClaimInfo (
    var claimDate: Long? = null,
    var id: String? = null,
    var nNum: Float? = null,
    var nAmount: Float? = null,
    var nTagUid: String? = null,
    var nUid: String? = null,
    var sNick: String? = null,
    var sTagNick: String? = null,
    var sTagPhoto: String? = null,
) {
    /**
     * Divides by 100 and treats a null nAmount as 0, so 250 gives 2.5.
     */
    val displayAmount: Float
    get() {
        return (nAmount ?: 0f) / 100
    }
}
