/*
 * Mutable holder of three nullable strings, ngame, nground and nroom, each defaulting to null.
 */
package com.jalbetia.laiyiju.vm

data class RunningGameInfo (

    var ngame: String? = null ,

    var nground: String? = null ,

    var nroom: String? = null

)
