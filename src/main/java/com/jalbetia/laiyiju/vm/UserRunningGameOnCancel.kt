/*
 * Cancel callback linking a CompletableDeferred<RunningGameInfo?> to its OkHttp call and its
 * cached request.
 */
package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.okhttp.OkExt
import com.lxj.androidktx.okhttp.RequestWrapper
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call

internal class UserRunningGameOnCancel(private val deferred: CompletableDeferred<RunningGameInfo?>, val reqWrapper: RequestWrapper, val call:Call) : (Throwable?) -> Unit{
    override fun invoke(cause: Throwable?) {
        // The cause is ignored; only cancellation removes the tag from requestCache and cancels
        // the call.
        if (deferred.isCancelled){
            OkExt.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }

}
