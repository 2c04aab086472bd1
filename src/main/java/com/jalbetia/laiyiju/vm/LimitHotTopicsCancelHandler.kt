/*
 * Completion handler, callable as (Throwable?) -> Unit, that cleans up one OkHttp request once its
 * deferred is cancelled.
 */
package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.okhttp.OkExt
import com.lxj.androidktx.okhttp.RequestWrapper
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call

class LimitHotTopicsCancelHandler(private val deferred:CompletableDeferred<*>,
                                        private val reqWrapper: RequestWrapper,
                                        private val call:Call
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // Normal completion does nothing; cancellation drops the cached call under this tag and
        // cancels it.
        if (deferred.isCancelled) {
            OkExt.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }
}
