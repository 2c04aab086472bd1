/*
 * Cancels an in-flight OkHttp call and drops its request cache entry when the deferred awaiting it
 * is cancelled.
 */
package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.okhttp.OkExt
import com.lxj.androidktx.okhttp.RequestWrapper
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call

class BindThirdPlatformCancelHandler(
        private val deferred: CompletableDeferred<*>,
        private val reqWrapper: RequestWrapper,
        private val call: Call
) :(Throwable?) -> Unit  {
    override fun invoke(cause: Throwable?) {
        // Only acts on cancellation; a normal completion leaves the call and its cache entry
        // alone.
        if (deferred.isCancelled) {
            OkExt.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }
}
