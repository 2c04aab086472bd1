/*
 * Holds a membership tier's prices, activities and privileges, whose lists start empty rather than
 * null.
 */
package com.jalbetia.laiyiju.vm

data class MemberInfo(
    var id: Int? = null,
    var nLevel: Int? = null,
    var nOldPrice: Int? = null,
    var nPrice: Int? = null,
    var sName: String? = null,
    var nValidity: Int? = null,
    var nType:Int?=null,
    var activityDtos: ArrayList<MemberActivityDto> = ArrayList(),
    var privilegeDtos: ArrayList<PrivilegeDto> = ArrayList()
) {
    /**
     * A null price shows as 0, and 1990 shows as 19.9.
     */
    fun getDisplayPrice() = (nPrice ?: 0) / 100f
    fun getDisplayOldPrice() = (nOldPrice ?: 0) / 100f
}
