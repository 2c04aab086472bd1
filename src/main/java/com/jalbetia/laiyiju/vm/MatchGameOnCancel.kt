/*
 * Cancel callback linking a CompletableDeferred<GameRoom?> to its OkHttp call and its cached
 * request.
 */
package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.okhttp.OkExt
import com.lxj.androidktx.okhttp.RequestWrapper
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call

internal class MatchGameOnCancel(private val deferred: CompletableDeferred<GameRoom?>, val reqWrapper: RequestWrapper, val call:Call) : (Throwable?) -> Unit{
    override fun invoke(cause: Throwable?) {
        // Cleanup runs only for a cancelled deferred: the tag is removed from requestCache, then
        // the call is cancelled.
        if (deferred.isCancelled){
            OkExt.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }

}
