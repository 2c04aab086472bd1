/*
 * Holds six mutable string fields, each with a default, so every constructor argument can be
 * omitted.
 */
package com.jalbetia.laiyiju.vm.im.bean

data class ImUserDto(

    var userId:String="",

    var name:String="",

    var avatar:String="",

    var gender:String="",

    var selfSignature:String="",

    var member:String="0"

)
