/*
 * Mutable data holder for one system notification, with id defaulting to zero and other fields to
 * null.
 */
package com.jalbetia.laiyiju.vm

data class SystemNotify(
    var id: Int = 0,
    var dPublish: String? = null,
    var sContent: String? = null,
    var sDesc: String? = null,
    var sExtUrl: String? = null,
    var sUrl: String? = null,
    var sTitle: String? = null,
)
