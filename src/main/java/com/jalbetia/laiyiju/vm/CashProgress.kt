/*
 * Holds one progress entry for a cash case; every field is nullable and defaults to null.
 */
package com.jalbetia.laiyiju.vm

data class CashProgress(var caseId: Int? = null, var uid: Int? = null, var desc: String? = null,
                        var way: String? = null,
                        var state: Int? = null,
                        var stateDate: String? = null,
                        var stateText: String? = null)
