package com.jalbetia.laiyiju.vm.custommsg

data class ImDiamondData(
    var desc: String? = "",
    var amount: String? = "",
    var claimId: String = "",
    var senderAvatar: String = "",
    var senderName: String = "",
    var senderUid: String = ""
){
    /**
     * Divides by 100 and treats a null, empty or non-numeric amount as zero; for example, "250"
     * displays as 2.5.
     */
    fun getDisplayAmount():Float{
        return (amount?.toFloatOrNull() ?: 0f) / 100
    }
}
