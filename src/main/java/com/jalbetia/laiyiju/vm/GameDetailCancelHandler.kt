/*
 * Completion handler for a CompletableDeferred that, only when the deferred ends cancelled, drops
 * the request tag from OkExt.requestCache and cancels the OkHttp call.
 */
package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.okhttp.OkExt
import com.lxj.androidktx.okhttp.RequestWrapper
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call

class GameDetailCancelHandler(private val deferred: CompletableDeferred<*>, private val reqWrapper: RequestWrapper, private val call: Call): (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        if (deferred.isCancelled) {
            OkExt.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }
}
