/*
 * Searches topics by keyword with a GET to topic/searchTopic and always returns a list. The OkHttp
 * call runs synchronously, and the parsed BaseResponse is passed through a CompletableDeferred.
 * The call stays in OkExt.requestCache under the wrapper tag until the request ends.
 * SearchTopicCancelHandler cancels the call if the deferred is cancelled. Bad status, missing body
 * or an exception completes with null and notifies OkExt.globalFailHandler.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.GsonBuilder
import com.lxj.androidktx.okhttp.OkExt
import com.lxj.androidktx.okhttp.http
import com.jalbetia.laiyiju.global.BaseResponse
import kotlinx.coroutines.CompletableDeferred

/**
 * 搜索话题
 */
suspend fun searchTopic(keyword: String): ArrayList<SnsTopic> {
    //step1 建造请求
    val wrapper = "topic/searchTopic".http().params(mapOf("keyword" to keyword))
    //build okRequest
    val okRequest = wrapper.buildGetRequest().newBuilder().tag(wrapper.tag()).build()
    //build okCall
    val okCall = OkExt.okHttpClient.newCall(okRequest)
    //cache it
    OkExt.requestCache.put(wrapper.tag(), okCall)
    //step2 同步发送请求并使用协程回调
    val deferred = CompletableDeferred<BaseResponse<ArrayList<SnsTopic>>?>()
    //取消协程时，缓存清除，okCall也随之取消
    deferred.invokeOnCompletion(SearchTopicCancelHandler(deferred, wrapper, okCall))
    try {
        val response = okCall.execute()
        if (response.isSuccessful && response.body() != null) {
            val json = response.body()!!.string()
            val gson = GsonBuilder()
                    .setDateFormat(OkExt.dateFormat)
                    .apply {
                        if (OkExt.lenientJson) {
                            setLenient()
                        }
                    }
                    .create()
            // SearchTopicResponseToken carries the ArrayList<SnsTopic> element type, so Gson
            // creates SnsTopic objects rather than generic maps.
            deferred.complete(gson.fromJson<BaseResponse<ArrayList<SnsTopic>>>(json, SearchTopicResponseToken().type))
        } else {
            deferred.complete(null)
            OkExt.globalFailHandler?.invoke(null)
            // On this failure path the response is closed without its body being read.
            response.close()
        }
    } catch (e: Exception) {
        e.printStackTrace()
        deferred.complete(null)
        OkExt.globalFailHandler?.invoke(e)
    } finally {
        // Clearing the cache in finally covers success, failure and exception.
        OkExt.requestCache.remove(wrapper.tag())
    }
    //step3 await它的回调
    val response = deferred.await()
    //step4 处理响应
    val result = response?.model
    //检查是否没有与关键字同名的话题，结果未被使用
    result?.all { it.name != keyword }
    // Both a null response and a null model fall back to an empty list; for example, a 500 status
    // yields an empty ArrayList.
    return result ?: arrayListOf()
}
