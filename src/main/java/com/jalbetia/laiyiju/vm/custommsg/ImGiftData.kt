/*
 * Holds a gift's id, image, name, price and claim id as strings.
 */
package com.jalbetia.laiyiju.vm.custommsg

data class ImGiftData(
    var giftId: String = "",
    var giftImage: String = "",
    var giftPrice:String="",
    var giftName:String="",
    var claimId:String="",
)
