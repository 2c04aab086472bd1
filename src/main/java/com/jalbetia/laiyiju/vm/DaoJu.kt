/*
 * Mutable value record with four Int fields defaulting to zero and four nullable Strings
 * defaulting to null.
 */
package com.jalbetia.laiyiju.vm

data class DaoJu(var cls: Int = 0, var id: Int = 0, var nNum: Int = 0, var price: Int = 0, var clsDesc: String? = null, var sClsName: String? = null, var sName: String? = null, var sUrls: String? = null)
