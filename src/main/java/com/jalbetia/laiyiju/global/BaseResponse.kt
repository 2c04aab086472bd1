/*
 * Wraps a server reply; flag "0" means success, yet a payload of false still counts as an error.
 */
package com.jalbetia.laiyiju.global

data class BaseResponse<T>(
    var flag: String = "",
    var msg: String = "",
    var model: T? = null
) {
    fun isSuccess() = flag == "0"
    fun isError() = flag != "0" || model == false
}
