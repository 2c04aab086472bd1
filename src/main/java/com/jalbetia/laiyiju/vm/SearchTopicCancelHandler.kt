/*
 * Invoked when the search deferred completes: only if the deferred was cancelled does it remove
 * the cached request by wrapper tag and cancel the OkHttp call.
 */
package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.okhttp.OkExt
import com.lxj.androidktx.okhttp.RequestWrapper
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call

class SearchTopicCancelHandler(
    private val deferred: CompletableDeferred<*>,
    private val reqWrapper: RequestWrapper,
    private val okCall: Call
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        //取消协程时，缓存清除，okCall也随之取消
        if (deferred.isCancelled) {
            OkExt.requestCache.remove(reqWrapper.tag())
            okCall.cancel()
        }
    }
}
