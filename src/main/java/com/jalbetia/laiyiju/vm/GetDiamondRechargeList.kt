/*
 * Fetches the diamond recharge amounts from dic/getDiamondEnum and returns them as a list of
 * integers, or null on any failure. It registers the OkHttp call in OkExt.requestCache under the
 * wrapper's tag and runs it synchronously. It then parses the body with Gson into a BaseResponse
 * and routes the outcome through a CompletableDeferred, which is completed before the final await.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.lxj.androidktx.okhttp.OkExt
import com.lxj.androidktx.okhttp.http
import com.jalbetia.laiyiju.global.BaseResponse
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CompletableDeferred

suspend fun getDiamondRechargeList():ArrayList<Int>?{
    val reqWrapper = "dic/getDiamondEnum".http()

    val request = reqWrapper.buildGetRequest()
    val call = OkExt.okHttpClient.newCall(request.newBuilder().tag(reqWrapper.tag()).build())

    OkExt.requestCache[reqWrapper.tag()] = call

    val deferred = CompletableDeferred<BaseResponse<ArrayList<Int>>?>()

    // Drop the cached call and cancel it if the request gets cancelled
    deferred.invokeOnCompletion {
        if (deferred.isCancelled){
            OkExt.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }


    try {
        val response = call.execute()
        // A non-successful status or a missing body gives a null result and calls the global fail
        // handler with a null cause.
        if (!response.isSuccessful || response.body() == null){
            deferred.complete(null)
            OkExt.globalFailHandler?.invoke(null)
        } else {
            val responseType = object : TypeToken<BaseResponse<ArrayList<Int>>>() {}.type

                when (responseType) {
                    String::class.java ->{
                        deferred.complete(response.body()!!.string() as BaseResponse<ArrayList<Int>>)
                    }
                    File::class.java ->{
                        val file = File(reqWrapper.savePath)
                        if (!file.exists()){
                            file.createNewFile()
                        }
                        val inputStream = response.body()!!.byteStream()
                        inputStream.copyTo(FileOutputStream(file))
                        deferred.complete(file as BaseResponse<ArrayList<Int>>)
                    }
                    else ->{
                        // Gson is built per call from OkExt's date format and leniency flag. An
                        // empty body parses to null, the cast then throws, and the catch yields
                        // null.
                        deferred.complete(
                            GsonBuilder().apply {
                                setDateFormat(OkExt.dateFormat)
                                if (OkExt.lenientJson){
                                    setLenient()
                                }
                            }.create().fromJson(response.body()!!.string(), responseType) as BaseResponse<ArrayList<Int>>
                        )
                    }
                }



        }


    } catch (e: Exception) {
        e.printStackTrace()
        // Completing with null keeps the await below from suspending, and the exception goes to
        // the global fail handler.
        deferred.complete(null)
        OkExt.globalFailHandler?.invoke(e)
    } finally {
        OkExt.requestCache.remove(reqWrapper.tag())
    }

    return deferred.await()?.model
}
