/*
 * Holds a timeline id, optional image URL and text; Serializable for passing between components.
 */
package com.jalbetia.laiyiju.vm.custommsg

import java.io.Serializable

data class ImMomentData(
    var timelineId: String = "",
    var imageUrl: String? = "",
    var content: String = ""
):Serializable
