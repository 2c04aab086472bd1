/*
 * Matches the (Throwable?) -> Unit completion-handler shape. Once the recharge-result deferred is
 * cancelled, it drops the tagged OkExt.requestCache entry and cancels the OkHttp call. A
 * successful completion does nothing.
 */
package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.okhttp.OkExt
import com.lxj.androidktx.okhttp.RequestWrapper
import com.jalbetia.laiyiju.global.BaseResponse
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call

class BuyVipPostCancelHandler(val deferred:CompletableDeferred<BaseResponse<RechargeResult>?>,val reqWrapper:RequestWrapper,val call:Call):(Throwable?) -> Unit{
    override fun invoke(cause: Throwable?) {
        if (deferred.isCancelled) {
            OkExt.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }
}
