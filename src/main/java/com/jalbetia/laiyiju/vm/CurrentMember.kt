/*
 * Mutable holder for a description, expiry text and level, each nullable and defaulting to null.
 */
package com.jalbetia.laiyiju.vm

data class CurrentMember(var desc: String? = null, var expire: String? = null, var level: Int? = null)
