/*
 * Completion handler for the deferred of a bind-account request. It acts only when the deferred
 * was cancelled: it removes the call's OkExt.requestCache entry by tag and cancels the OkHttp
 * call. Normal completion is ignored.
 */
package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.okhttp.OkExt
import com.lxj.androidktx.okhttp.RequestWrapper
import com.jalbetia.laiyiju.global.BaseResponse
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call

class BindAccountPostCancelHandler(val deferred:CompletableDeferred<BaseResponse<Any>?>,val reqWrapper:RequestWrapper,val call:Call):(Throwable?) -> Unit{
    override fun invoke(cause: Throwable?) {
        if (deferred.isCancelled) {
            OkExt.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }
}
