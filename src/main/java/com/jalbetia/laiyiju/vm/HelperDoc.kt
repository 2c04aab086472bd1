/*
 * Holds one helper document record; every field defaults, allowing no-argument construction.
 */
package com.jalbetia.laiyiju.vm

data class HelperDoc(
    var id: Int = 0,
    var sCode: Int = 0,
    var sExtUrl: String? = null,
    var sContent: String? = null,
    var sTitle: String? = null
)
