/*
 * Completion callback for a deferred request result: only when the deferred was cancelled does it
 * remove the tagged cache entry and cancel the call.
 */
package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.okhttp.OkExt
import com.lxj.androidktx.okhttp.RequestWrapper
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call

class NearbyUsersPostCancelHandler(private val deferred: CompletableDeferred<*>, private val reqWrapper: RequestWrapper, private val call: Call) : (Throwable?) -> Unit {

    override fun invoke(cause: Throwable?) {
        // Any other completion leaves the cache and call as they are.
        if (deferred.isCancelled) {
            OkExt.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }
}
