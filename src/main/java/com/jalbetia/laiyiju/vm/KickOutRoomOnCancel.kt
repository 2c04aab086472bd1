/*
 * Cancel callback linking a CompletableDeferred<Boolean?> to its OkHttp call and its cached
 * request.
 */
package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.okhttp.OkExt
import com.lxj.androidktx.okhttp.RequestWrapper
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call

internal class KickOutRoomOnCancel(private val deferred: CompletableDeferred<Boolean?>, val reqWrapper: RequestWrapper, val call:Call) : (Throwable?) -> Unit{
    override fun invoke(cause: Throwable?) {
        // Only a cancelled deferred triggers cleanup: the tag leaves requestCache and the OkHttp
        // call is cancelled.
        if (deferred.isCancelled){
            OkExt.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }

}
