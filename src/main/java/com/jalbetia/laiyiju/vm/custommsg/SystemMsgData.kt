/*
 * Serializable holder for a system message's title, optional description, link and image.
 */
package com.jalbetia.laiyiju.vm.custommsg

import java.io.Serializable

data class SystemMsgData(
    var title: String = "",
    var desc: String? = "",
    var url: String = "",
    var image: String = ""
) : Serializable
