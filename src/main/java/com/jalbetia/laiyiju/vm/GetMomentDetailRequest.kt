/*
 * Fetches one moment by id from moment/getMomentDetail as a GET and returns its model, or null
 * when the request fails. The call is kept in OkExt.requestCache under the request's tag while it
 * runs and is cancelled if the deferred is cancelled; every failure calls OkExt.globalFailHandler
 * and completes the deferred with null.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.GsonBuilder
import com.lxj.androidktx.okhttp.OkExt
import com.lxj.androidktx.okhttp.http
import com.jalbetia.laiyiju.global.BaseResponse
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.getMomentDetailRequest(id:String):Moment?{
    val reqWrapper = "moment/getMomentDetail".http().params(
        mapOf(
            Pair("id",id)
        )
    )
    val req = reqWrapper.buildGetRequest().newBuilder().tag(reqWrapper.tag()).build()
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
        // Blocking execute, so the coroutine's thread waits here for the response.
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
                    // Parsed with Gson using OkExt's date format and optional leniency into
                    // BaseResponse<Moment>.
                    val json = resp.body()!!.string()
                    deferred.complete(
                        GsonBuilder().apply {
                            setDateFormat(OkExt.dateFormat)
                            if (OkExt.lenientJson)setLenient()
                        }.create().fromJson(json,GetMomentDetailResponseType().type)
                    )
                }
            }

        }else{
            deferred.complete(null)
            OkExt.globalFailHandler?.invoke(null)
        }
    }catch (e:Exception){
        e.printStackTrace()
        deferred.complete(null)
        OkExt.globalFailHandler?.invoke(e)
    }finally {
        // Removal happens whether the call succeeded, failed or threw.
        OkExt.requestCache.remove(reqWrapper.tag())
    }
    // A null deferred result short-circuits to null; otherwise the unchecked cast exposes the
    // response's model.
    return (deferred.await() as BaseResponse<Moment>?)?.model

}
