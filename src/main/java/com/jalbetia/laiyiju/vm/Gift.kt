package com.jalbetia.laiyiju.vm

//赠送用户信息
data class Gift(
    var id: Int? = null,
    var nNum: Int? = null,
    var nDisPrice: Int? = null,
    var sClsName: String? = null,
    var sName: String? = null,
    var sUrls: String? =null,
    var claimId:String?=null

)
