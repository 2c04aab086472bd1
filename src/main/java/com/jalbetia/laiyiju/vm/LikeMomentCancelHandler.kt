package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.okhttp.OkExt
import com.lxj.androidktx.okhttp.RequestWrapper
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call

// Drops the cached call and cancels it once the deferred result is cancelled
class LikeMomentCancelHandler(
    private val deferred:CompletableDeferred<*>,
    private val reqWrapper: RequestWrapper,
    private val call:Call
) :(Throwable?)->Unit{
    /**
     * Runs on any completion; only cancellation removes the cache entry and aborts the call, since
     * normal finishes are cleaned up by the caller.
     */
    override fun invoke(cause: Throwable?) {
        if(deferred.isCancelled){
            OkExt.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }
}
