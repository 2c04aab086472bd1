/*
 * Room message carrying a room id, an action string and an optional player list.
 */
package com.jalbetia.laiyiju.vm

data class SocketBean(
    var nroom: String = "",
    var action: String = "",
    var player:ArrayList<SimpleUserInfo>? = null
)
