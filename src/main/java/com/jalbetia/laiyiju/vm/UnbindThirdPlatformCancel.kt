/*
 * Completion callback for a CompletableDeferred; on cancellation it evicts the request's cached
 * entry by its tag, then cancels the matching OkHttp call.
 */
package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.okhttp.OkExt
import com.lxj.androidktx.okhttp.RequestWrapper

import kotlinx.coroutines.CompletableDeferred

import okhttp3.Call

class UnbindThirdPlatformCancel(
    private val deferred: CompletableDeferred<*>,
    private val reqWrapper: RequestWrapper,
    private val call: Call
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // The cause argument is ignored; successful or failed completion leaves cache and call
        // alone.
        if (deferred.isCancelled) {
            OkExt.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }
}
