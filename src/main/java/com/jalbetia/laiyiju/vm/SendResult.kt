/*
 * Mutable holder of two non-null strings, claimId and gold, each with an empty default.
 */
package com.jalbetia.laiyiju.vm

data class SendResult (
    var claimId: String = "",

    var gold: String = ""

)
