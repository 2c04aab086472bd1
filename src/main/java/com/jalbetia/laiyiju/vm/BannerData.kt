/*
 * Banner entry holding an integer id and two nullable strings that default to empty rather than
 * null.
 */
package com.jalbetia.laiyiju.vm

data class BannerData(var id: Int = 0, var sH5: String? = "", var sUrls: String? = "")
