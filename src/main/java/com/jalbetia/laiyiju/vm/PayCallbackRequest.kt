/*
 * Reports a payment result by building a POST to pay/appCallback and running it synchronously,
 * blocking the calling thread. While the call runs it sits in OkExt.requestCache under the
 * wrapper's tag. A CompletableDeferred receives the Gson-parsed BaseResponse, or null on failure.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.lxj.androidktx.okhttp.OkExt
import com.lxj.androidktx.okhttp.http
import com.jalbetia.laiyiju.global.BaseResponse
import kotlinx.coroutines.CompletableDeferred

/**
 * 支付回调
 *
 * @param payInfo String 支付结果信息
 * @param payWay String 为"wx"时上传1，否则上传2
 */
suspend fun payCallbackRequest(payInfo: String, payWay: String) {
    // payWay must match exactly: "wx" sends 1, and any other value, even "WX", sends 2.
    val reqWrapper = "pay/appCallback".http().params(
        mapOf(
            Pair("payInfo", payInfo),
            Pair("payWay", if (payWay == "wx") 1 else 2)
        )
    )
    // The request gets the wrapper's tag so that it lines up with its cache key.
    val request = reqWrapper.buildPostRequest().newBuilder().tag(reqWrapper.tag()).build()
    val call = OkExt.okHttpClient.newCall(request)
    OkExt.requestCache[reqWrapper.tag()] = call
    val deferred = CompletableDeferred<BaseResponse<Any?>?>()
    // Cleanup runs here only if the deferred ends cancelled; on normal completion the finally
    // block removes the call.
    deferred.invokeOnCompletion {
        if (deferred.isCancelled) {
            //取消时清除call缓存并取消正在执行的call
            OkExt.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }
    try {
        val response = call.execute()
        if (response.isSuccessful && response.body() != null) {
            val jsonStr = response.body()!!.string()
            val responseType = object : TypeToken<BaseResponse<Any?>?>() {}.type
            deferred.complete(
                GsonBuilder()
                    .setDateFormat(OkExt.dateFormat)
                    .apply { if (OkExt.lenientJson) setLenient() }
                    .create()
                    .fromJson<BaseResponse<Any?>>(
                        jsonStr,
                        responseType
                    )
            )
        } else {
            // A non-2xx status or an empty body gives null and calls the fail handler with null,
            // while thrown exceptions pass the exception.
            deferred.complete(null)
            OkExt.globalFailHandler?.invoke(null)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        deferred.complete(null)
        OkExt.globalFailHandler?.invoke(e)
    } finally {
        OkExt.requestCache.remove(reqWrapper.tag())
    }
}
