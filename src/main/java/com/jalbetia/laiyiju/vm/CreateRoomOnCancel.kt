/*
 * Cancel callback linking a CompletableDeferred<GameRoom> to its OkHttp call and its cached
 * request.
 */
package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.okhttp.OkExt
import com.lxj.androidktx.okhttp.RequestWrapper
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call

internal class CreateRoomOnCancel(private val deferred: CompletableDeferred<GameRoom>, val reqWrapper: RequestWrapper, val call:Call) : (Throwable?) -> Unit{
    override fun invoke(cause: Throwable?) {
        // The cause is ignored; only a cancelled deferred removes the request's tag from
        // requestCache and cancels the call.
        if (deferred.isCancelled){
            OkExt.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }

}
