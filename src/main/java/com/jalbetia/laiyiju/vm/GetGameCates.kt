/*
 * Fetches the game category list with a blocking GET to "game/list/cls" and returns the parsed
 * BaseResponse's model, or null on any failure. While the call runs, it is stored in
 * OkExt.requestCache under the request tag.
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

suspend fun getGameCates(): ArrayList<GameCate>? {
    val deferred = CompletableDeferred<BaseResponse<ArrayList<GameCate>>?>()
    val reqWrapper = "game/list/cls".http()
    // The request is rebuilt carrying the wrapper's tag, so the call matches its requestCache
    // entry.
    val call = OkExt.okHttpClient.newCall(reqWrapper.buildGetRequest().newBuilder().tag(reqWrapper.tag()).build())
    OkExt.requestCache[reqWrapper.tag()] = call
    // Cancelling the deferred also cancels the underlying HTTP call.
    deferred.invokeOnCompletion {
        if (deferred.isCancelled) {
            OkExt.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }
    try {
        val response = call.execute()
        if (response.isSuccessful && response.body() != null) {
             if (BaseResponse::class == String::class) {
                 deferred.complete(response.body()!!.string() as BaseResponse<ArrayList<GameCate>>)
             } else if (BaseResponse::class == File::class) {
                 val file = File(reqWrapper.savePath)
                 if (!file.exists()) {
                     file.createNewFile()
                 }
                 val inputStream = response.body()!!.byteStream()
                 inputStream.copyTo(FileOutputStream(file))
                 deferred.complete(file as BaseResponse<ArrayList<GameCate>>)
             } else {
                // Gson uses OkExt's date format, and lenient parsing when lenientJson is set.
                deferred.complete(GsonBuilder().setDateFormat(OkExt.dateFormat).apply {
                    if (OkExt.lenientJson) {
                        setLenient()
                    }
                }.create().fromJson<BaseResponse<ArrayList<GameCate>>>(response.body()!!.string(), object : TypeToken<BaseResponse<ArrayList<GameCate>>>() {}.type))
            }
        } else {
            // A non-2xx status or an empty body yields null, closes the response and calls the
            // global fail handler without an exception.
            deferred.complete(null)
            response.close()
            OkExt.globalFailHandler?.invoke(null)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        deferred.complete(null)
        // Errors from execute or parsing also yield null.
        OkExt.globalFailHandler?.invoke(e)
    } finally {
        // Runs on every path, so the cache entry never outlives the call.
        OkExt.requestCache.remove(reqWrapper.tag())
    }
    // The deferred is already completed here, so await returns at once.
    return deferred.await()?.model
}
