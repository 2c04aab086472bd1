/*
 * Mutable holder of five nullable strings, id through diamond, each defaulting to null.
 */
package com.jalbetia.laiyiju.vm

data class SendRedPkgResult (

    var id: String? = null,

    var cls: String? = null,

    var desc: String? = null,

    var amount: String? = null,

    var diamond: String? = null

)
