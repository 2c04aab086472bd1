package com.jalbetia.laiyiju.vm

/**
 * All fields default to null, so a no-argument constructor exists.
 */
data class PrivilegeDto(
  var id: Int? = null,

  var sname: String? = null,//名称

  var sdesc: String? = null,//描述

  var surl: String? = null,//图片

  var scode: String? = null,//标识

)
