/*
 * Sends a moment forward to moment/forward/add as a POST and suspends until the outcome is known.
 * While running, the call sits in OkExt.requestCache under the request's tag, and cancelling the
 * deferred cancels the call. Failures complete the deferred with null after notifying
 * OkExt.globalFailHandler.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.GsonBuilder
import com.lxj.androidktx.okhttp.OkExt
import com.lxj.androidktx.okhttp.http
import com.jalbetia.laiyiju.global.BaseResponse
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.forwardMomentRequest(forwardMomentId:String,type:String,targetUid:String){
    val reqWrapper = "moment/forward/add".http().params(
        mapOf(
            Pair("nMoment",forwardMomentId),
            Pair("nTagType",type),
            Pair("nTagUid",targetUid),
            Pair("nUid",AppVM.userData.value?.id.toString()),
        ),
        true
    )
    val req = reqWrapper.buildPostRequest().newBuilder().tag(reqWrapper.tag()).build()
    val call =OkExt.okHttpClient.newCall(req)
    OkExt.requestCache[reqWrapper.tag()] = call
    val deferred= CompletableDeferred<Any?>()

    // Drop the cached call and cancel it once the deferred result is cancelled
    deferred.invokeOnCompletion {
        if (deferred.isCancelled) {
            OkExt.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }
    try {
        // execute blocks the current thread until the server answers or the call fails.
        val resp = call.execute()
        if (resp.isSuccessful && resp.body()!=null){
            when(BaseResponse::class.java as Class<*>){
                String::class.java->{
                    deferred.complete(resp.body()!!.string())
                }

                File::class.java->{
                    val file = File(reqWrapper.savePath)
                    if (!file.exists()) file.createNewFile()
                    val input = resp.body()!!.byteStream()
                    val out = file.outputStream()
                    input.copyTo(out)
                    deferred.complete(file)
                }

                else->{
                    // A fresh Gson, using OkExt's date format and lenient only if
                    // OkExt.lenientJson is set, parses the body as BaseResponse<Any>.
                    val json = resp.body()!!.string()
                    deferred.complete(
                        GsonBuilder().apply {
                            setDateFormat(OkExt.dateFormat)
                            if (OkExt.lenientJson)setLenient()
                        }.create().fromJson(json,ForwardMomentResponseType().type)
                    )
                }
            }

        }else{
            // A status outside 200-299 or a missing body yields null, and the global handler gets
            // null rather than an exception.
            deferred.complete(null)
            OkExt.globalFailHandler?.invoke(null)
        }
    }catch (e:Exception){
        e.printStackTrace()
        deferred.complete(null)
        OkExt.globalFailHandler?.invoke(e)
    }finally {
        // Runs on every path, so the cache holds the call only while it is in flight.
        OkExt.requestCache.remove(reqWrapper.tag())
    }
    deferred.await()
}
