/*
 * Completion handler tying deferred cancellation to the network layer: a cancelled deferred
 * removes its request from OkExt.requestCache and cancels the call.
 */
package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.okhttp.OkExt
import com.lxj.androidktx.okhttp.RequestWrapper

import kotlinx.coroutines.CompletableDeferred

import okhttp3.Call

class SubmitRealAuthCancel(
    private val deferred: CompletableDeferred<*>,
    private val reqWrapper: RequestWrapper,
    private val call: Call
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // Checked state rather than cause, so only cancellation, not failure or success, cleans
        // up.
        if (deferred.isCancelled) {
            OkExt.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }
}
