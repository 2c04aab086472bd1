/*
 * Holds referenced text, a referenced image path and content, each defaulting to empty.
 */
package com.jalbetia.laiyiju.vm.custommsg

data class RefMessageData(
    var refText: String = "",
    var refImgPath: String = "",
    var content: String = ""
)
