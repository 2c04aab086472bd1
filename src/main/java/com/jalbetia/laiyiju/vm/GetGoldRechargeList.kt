/*
 * Loads the gold recharge amounts from dic/getGoldEnum as a list of integers, returning null if
 * anything goes wrong. While it runs, the call is stored in OkExt.requestCache under the request
 * wrapper's tag and executed on the calling thread. Its JSON body is decoded by Gson into a
 * BaseResponse, whose model is returned after the CompletableDeferred is filled.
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

suspend fun getGoldRechargeList():ArrayList<Int>?{
    val reqWrapper = "dic/getGoldEnum".http()

    val request = reqWrapper.buildGetRequest()
    // Tagging the request with the wrapper's tag ties the call to its cache key.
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
        // execute() blocks the current thread; network errors arrive as exceptions caught below.
        val response = call.execute()
        if (!response.isSuccessful || response.body() == null){
            deferred.complete(null)
            OkExt.globalFailHandler?.invoke(null)
        } else {
            // The anonymous subclass keeps the full generic type so Gson can build the Int list.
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
        deferred.complete(null)
        OkExt.globalFailHandler?.invoke(e)
    } finally {
        // Runs on every outcome, so the cache entry is removed once the request ends.
        OkExt.requestCache.remove(reqWrapper.tag())
    }

    // Every failure path above completed the deferred with null, so this returns null in those
    // cases.
    return deferred.await()?.model
}
