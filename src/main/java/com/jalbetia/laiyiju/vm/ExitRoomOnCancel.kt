/*
 * Cancel callback linking a CompletableDeferred<Boolean?> to its OkHttp call and its cached
 * request.
 */
package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.okhttp.OkExt
import com.lxj.androidktx.okhttp.RequestWrapper
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call

internal class ExitRoomOnCancel(private val deferred: CompletableDeferred<Boolean?>, val reqWrapper: RequestWrapper, val call:Call) : (Throwable?) -> Unit{
    override fun invoke(cause: Throwable?) {
        // The cause is ignored; a deferred that completed with a value leaves the cache entry and
        // call untouched.
        if (deferred.isCancelled){
            OkExt.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }

}
