/*
 * Holds a game room invitation's display fields and optional invite details, and packages them as
 * an invite-game-room custom chat message.
 */
package com.jalbetia.laiyiju.vm.custommsg

import com.lxj.androidktx.core.toJson
import com.jalbetia.laiyiju.vm.GameInvite
import com.jalbetia.laiyiju.vm.im.CustomMessage

/**
 *    desc   : 游戏邀请
 */
data class GameInviteData(
    var gameImg: String = "",
    var gameName: String = "",
    var roomName: String = "",
    var roomId: String = "",
    var roomNum:String="",
    var inviteInfo:GameInvite?=null
) {
    /**
     * The whole object is serialized with toJson as the payload, so every field travels with it.
     */
    fun toCustomMessage(): CustomMessage {
        return CustomMessage(CustomMessage.inviteGameRoom, this.toJson())
    }
}
