/*
 * Runs a blocking GET on "topic/getTopicCls" and returns the model of the Gson-parsed
 * BaseResponse, or null. While it runs, the call is kept in OkExt.requestCache under the request
 * tag. The outcome completes a CompletableDeferred, finally drops the cache entry, and the
 * deferred is then awaited. A non-success status, a missing body or any exception yields null
 * after OkExt.globalFailHandler is called.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.lxj.androidktx.okhttp.OkExt
import com.lxj.androidktx.okhttp.http
import com.jalbetia.laiyiju.global.BaseResponse

import java.io.File

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/**
 * 获取话题分类数据
 */
suspend fun CoroutineScope.getTopicCates(): ArrayList<TopicCate>? {
    val reqWrapper = "topic/getTopicCls".http()
    val req = reqWrapper.buildGetRequest().newBuilder().tag(reqWrapper.tag()).build()
    val call = OkExt.okHttpClient.newCall(req)
    OkExt.requestCache[reqWrapper.tag()] = call
    val deferred = CompletableDeferred<Any?>()
    // Only a cancelled deferred triggers this; completing it with a value or with null leaves the
    // call alone.
    deferred.invokeOnCompletion {
        if (deferred.isCancelled) {
            OkExt.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }

    try {
        val resp = call.execute()
        if (resp.isSuccessful && resp.body() != null) {
            if (BaseResponse::class.java == String::class.java) {
                // 返回实体为字符串
                deferred.complete(resp.body()!!.string())
            } else if (BaseResponse::class.java == File::class.java) {
                // 返回实体为文件对象
                val file = File(reqWrapper.savePath)
                if (!file.exists()) {
                    file.createNewFile()
                }
                resp.body()!!.byteStream().copyTo(file.outputStream())
                deferred.complete(file)
            } else {
                // 返回实体为JSON对象
                val respBody = resp.body()!!.string()
                val gson = GsonBuilder()
                        .setDateFormat(OkExt.dateFormat)
                        .also { if (OkExt.lenientJson) it.setLenient() }
                        .create()
                // The anonymous TypeToken keeps the generic list type, so each element is built as
                // a TopicCate.
                deferred.complete(gson.fromJson<BaseResponse<ArrayList<TopicCate>>>(respBody, object :TypeToken<BaseResponse<ArrayList<TopicCate>>>(){}.type))
            }
        } else {
            deferred.complete(null)
            // The fail handler gets null here, while the catch path below passes the exception.
            OkExt.globalFailHandler?.invoke(null)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        deferred.complete(null)
        OkExt.globalFailHandler?.invoke(e)
    } finally {
        OkExt.requestCache.remove(reqWrapper.tag())
    }
    // The deferred is already complete, so await does not wait; a null response or null model
    // returns null.
    return (deferred.await() as BaseResponse<ArrayList<TopicCate>>?)?.model
}
