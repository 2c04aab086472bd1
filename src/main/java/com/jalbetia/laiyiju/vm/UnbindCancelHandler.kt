/*
 * Completion callback for an unbind deferred. If the deferred was cancelled, it drops the tagged
 * cache entry and cancels the OkHttp call. Any other completion leaves both untouched.
 */
package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.okhttp.OkExt
import com.lxj.androidktx.okhttp.RequestWrapper
import com.jalbetia.laiyiju.global.BaseResponse
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call

class UnbindCancelHandler(
    private val deferred: CompletableDeferred<BaseResponse<WalletInfo?>?>,
    private val reqWrapper: RequestWrapper,
    private val call: Call
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        if (deferred.isCancelled) {
            //取消时清除call缓存并取消正在执行的call
            OkExt.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }
}
