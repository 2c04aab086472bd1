/*
 * Handles completion of a deferred game-mode list response; as a (Throwable?) -> Unit it fits a
 * completion listener on that deferred.
 */
package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.okhttp.OkExt
import com.lxj.androidktx.okhttp.RequestWrapper
import com.jalbetia.laiyiju.global.BaseResponse
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call

class GameModeListCancelHandler(private val deferred: CompletableDeferred<BaseResponse<ArrayList<GameMode>>?>, private val reqWrapper: RequestWrapper, private val call: Call) : (Throwable?) -> Unit{
    override fun invoke(cause: Throwable?) {
        // Only cancellation counts and the cause is ignored, so normal completion leaves the cache
        // entry and the call alone.
        if(deferred.isCancelled){
            OkExt.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }
}
