/*
 * Mutable pairing of a report type's numeric id and name.
 */
package com.jalbetia.laiyiju.vm

data class ReportType(
  var id: Int=0,
  var name: String=""
)
