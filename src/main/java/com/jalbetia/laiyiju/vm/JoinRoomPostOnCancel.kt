/*
 * Cancel callback linking a CompletableDeferred<Boolean?> to its OkHttp call and its cached
 * request entry.
 */
package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.okhttp.OkExt
import com.lxj.androidktx.okhttp.RequestWrapper
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call

internal class JoinRoomPostOnCancel(private val deferred: CompletableDeferred<Boolean?>, val reqWrapper: RequestWrapper, val call:Call) : (Throwable?) -> Unit{
    override fun invoke(cause: Throwable?) {
        // The cause is ignored; cancellation drops the tag from requestCache first, then aborts
        // the in-flight call.
        if (deferred.isCancelled){
            OkExt.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }

}
