package com.jalbetia.laiyiju.vm

/**
 * 服务器生成的OSS连接信息bean
 */
data class OSSSignInfo(
    var ossUrl: String? = null,
    var url: String? = null
)
