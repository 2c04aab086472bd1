/*
 * A mentioned user's nickname and uid, Serializable so it can travel in Intent or Bundle extras.
 */
package com.jalbetia.laiyiju.vm

import java.io.Serializable

data class AtUser(
    var userNickname: String = "",
    var uid: String = "",
) : Serializable
