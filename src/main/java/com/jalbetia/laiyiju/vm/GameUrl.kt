/*
 * Serializable holder for id, seq, cls and url, all nullable with null defaults.
 */
package com.jalbetia.laiyiju.vm

import java.io.Serializable

data class GameUrl(
	var id: Int? = null,
	var seq: Int? = null,
	var cls: Int? = null,
	var url: String? = null
):Serializable
