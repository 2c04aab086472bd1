/*
 * Mutable holder for a game's id, name and icon plus a room id, each defaulting to empty.
 */
package com.jalbetia.laiyiju.vm

data class FloatWindowData(var gameId : String = "",
                           var roomId:String = "",
                           var gameName : String = "",
                           var gameIcon :String = ""
)
