/*
 * Cancel callback linking a CompletableDeferred<Boolean?> to its OkHttp call and cached request.
 */
package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.okhttp.OkExt
import com.lxj.androidktx.okhttp.RequestWrapper
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call

internal class ReadyOnCancel(private val deferred: CompletableDeferred<Boolean?>, val reqWrapper: RequestWrapper, val call:Call) : (Throwable?) -> Unit{
    override fun invoke(cause: Throwable?) {
        // The cause is ignored; cancellation removes the tag from requestCache and cancels the
        // call.
        if (deferred.isCancelled){
            OkExt.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }

}
