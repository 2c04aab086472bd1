/*
 * Holds one store item as returned by the paged store list.
 */
package com.jalbetia.laiyiju.vm

data class Store(
    var id: Int = 0,
    var price: String? = null,
    var sClsName: String? = null,
    var sName: String? = null,
    var sUrls: String? = null,
)
