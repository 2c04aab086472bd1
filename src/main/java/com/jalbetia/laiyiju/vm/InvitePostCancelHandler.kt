/*
 * Completion callback for a CompletableDeferred that, on cancellation, drops the request's cache
 * entry and cancels its OkHttp call.
 */
package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.okhttp.OkExt
import com.lxj.androidktx.okhttp.RequestWrapper
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call

class InvitePostCancelHandler(
    val deferred: CompletableDeferred<*>,
    val reqWrapper: RequestWrapper,
    val call: Call
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // Normal completion also invokes this, so cleanup runs only when cancelled.
        if (deferred.isCancelled) {
            OkExt.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }
}
