/*
 * Fetches one topic by id with a POST to topic/getTopic and returns its model, or null on failure.
 * The OkHttp call runs synchronously inside the suspend function, and its parsed result is handed
 * over through a CompletableDeferred. While the request runs, the call is kept in
 * OkExt.requestCache under the wrapper's tag. A completion handler cancels the call if the
 * deferred is cancelled.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.lxj.androidktx.okhttp.OkExt
import com.lxj.androidktx.okhttp.http
import com.jalbetia.laiyiju.global.BaseResponse
import kotlinx.coroutines.CompletableDeferred

/**
 * TopicDetail
 */
suspend fun getTopicDetail(id: String): SnsTopic? {
    //step1 建造请求
    val wrapper = "topic/getTopic".http().params(mapOf("topicId" to id))
    //build okRequest
    val okRequest = wrapper.buildPostRequest().newBuilder().tag(wrapper.tag()).build()
    //build okCall
    val okCall = OkExt.okHttpClient.newCall(okRequest)
    //cache it
    OkExt.requestCache.put(wrapper.tag(), okCall)
    //step2 同步发送请求并使用协程回调
    val deferred = CompletableDeferred<BaseResponse<SnsTopic>?>()
    //取消协程时，缓存清除，okCall也随之取消
    deferred.invokeOnCompletion {
        // Cleanup runs only when the deferred ends cancelled; completing with a value or with null
        // leaves the call alone.
        if (deferred.isCancelled) {
            OkExt.requestCache.remove(wrapper.tag())
            okCall.cancel()
        }
    }
    try {
        // execute() blocks until the response arrives, so the deferred is already complete when
        // await is reached below.
        val response = okCall.execute()
        if (response.isSuccessful && response.body() != null) {
            val json = response.body()!!.string()
            // A fresh Gson is built on each call so that it uses the current OkExt date format and
            // lenient flag.
            val gson = GsonBuilder()
                    .setDateFormat(OkExt.dateFormat)
                    .apply {
                        if (OkExt.lenientJson) {
                            setLenient()
                        }
                    }
                    .create()
            // The anonymous TypeToken subclass keeps BaseResponse<SnsTopic> at runtime so Gson can
            // build the nested SnsTopic.
            val type = object : TypeToken<BaseResponse<SnsTopic>>() {}
            deferred.complete(gson.fromJson<BaseResponse<SnsTopic>>(json, type.type))
        } else {
            deferred.complete(null)
            // A null argument marks an unsuccessful status or a missing body, while the catch
            // block passes the exception instead.
            OkExt.globalFailHandler?.invoke(null)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        deferred.complete(null)
        OkExt.globalFailHandler?.invoke(e)
    } finally {
        // Runs on success, failure and exception alike, so the cache entry is dropped in every
        // case.
        OkExt.requestCache.remove(wrapper.tag())
    }
    //step3 await它的回调
    val response = deferred.await()
    //step4 处理响应
    return response?.model
}
