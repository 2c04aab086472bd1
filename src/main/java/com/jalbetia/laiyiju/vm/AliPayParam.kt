/*
 * Holds one set of Alipay request parameters. Every field is nullable and defaults to null, so any
 * subset can be filled, and the property names keep their snake_case keys as they stand.
 */
package com.jalbetia.laiyiju.vm

data class AliPayParam(
    var alipay_sdk: String? = null,
    var charset: String? = null,
    var biz_content: String? = null,
    var method: String? = null,
    var format: String? = null,
    var sign: String? = null,
    var notify_url: String? = null,
    var version: String? = null,
    var app_cert_sn: String? = null,
    var alipay_root_cert_sn: String? = null,
    var return_url: String? = null,
    var app_id: String? = null,
    var sign_type: String? = null,
    var timestamp: String? = null
)
