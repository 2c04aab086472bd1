package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.okhttp.OkExt
import com.lxj.androidktx.okhttp.RequestWrapper
import com.jalbetia.laiyiju.global.BaseResponse
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call

/**
 * Invoked when the deferred completes; only cancellation removes the tagged call from the cache
 * and cancels it.
 */
class LoadCancelHandler(val deferred:CompletableDeferred<BaseResponse<ListWrapper<TradeDetail>>?>,val reqWrapper:RequestWrapper,val call:Call):(Throwable?) -> Unit{
    override fun invoke(p1: Throwable?) {
        if ((deferred.isCancelled) ){
            OkExt.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }
}
