/*
 * Holds a single friend name.
 */
package com.jalbetia.laiyiju.vm

data class Friend(
    var name:String
)
