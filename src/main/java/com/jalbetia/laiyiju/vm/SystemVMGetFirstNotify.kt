/*
 * Loads the first page of notices, five per page, and returns only the first notice or null. It
 * follows the same sequence as the other request helpers: build a tagged GET, cache the call under
 * its tag, run it synchronously, complete a CompletableDeferred with the parsed paged response or
 * null, then clear the cache entry and read the result.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.lxj.androidktx.okhttp.OkExt
import com.lxj.androidktx.okhttp.http
import com.jalbetia.laiyiju.global.BaseResponse
import java.io.File
import kotlinx.coroutines.CompletableDeferred

suspend fun getFirstNotify(): SystemNotify? {
    // The page number and page size are passed through the wrapper's params into the GET request
    // built below.
    val reqWrapper = "notice/list".http()
        .params(mapOf("pageNum" to "1", "pageSize" to 5))
    //请求管理，传递tag
    val request = reqWrapper.buildGetRequest().newBuilder().tag(reqWrapper.tag()).build()
    val call = OkExt.okHttpClient.newCall(request)
    //加入缓存
    OkExt.requestCache[reqWrapper.tag()] = call
    val deferred = CompletableDeferred<BaseResponse<ListWrapper<SystemNotify>>?>()
    //请求取消监听
    deferred.invokeOnCompletion {
        if(deferred.isCancelled){
            OkExt.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }
    try {
        //同步执行
        val response = call.execute()
        // Failed status or empty body: complete with null, close the response, then notify the
        // global handler with no exception.
        if (response.isSuccessful && response.body() != null) {
            val jsonResult = when{
                //返回值为String
                BaseResponse::class.java == String::class.java -> {
                    response.body()!!.string()
                }
                //返回值为File
                BaseResponse::class.java == File::class.java -> {
                    //如果目标文件不存在，就先创建它
                    val file = File(reqWrapper.savePath)
                    if(!file.exists()){
                        file.createNewFile()
                    }
                    //写入到文件
                    response.body()!!.byteStream().copyTo(file.outputStream())
                    file
                }
                //其它对象类型（javabean）
                else -> {
                    // Same Gson setup as the other helpers: shared date format, lenient only when
                    // OkExt.lenientJson is set.
                    val gson = GsonBuilder()
                        .setDateFormat(OkExt.dateFormat)
                        .run {
                            if(OkExt.lenientJson) setLenient() else this
                        }.create()
                    gson.fromJson<BaseResponse<ListWrapper<SystemNotify>>>(response.body()!!.string(), object : TypeToken<BaseResponse<ListWrapper<SystemNotify>>>() {}.type)
                }
            }
            @Suppress("UNCHECKED_CAST")
            deferred.complete(jsonResult as BaseResponse<ListWrapper<SystemNotify>>?)
        } else {
            deferred.complete(null)
            response.close()
            //回调到全局异常/失败处理
            OkExt.globalFailHandler?.invoke(null)
        }
    } catch (e: Exception) {
        // Any Exception from the call, parsing or the cast lands here, giving a null result and
        // passing the exception to the global handler.
        e.printStackTrace()
        deferred.complete(null)
        //回调到全局异常/失败处理
        OkExt.globalFailHandler?.invoke(e)
    } finally {
        // Clears the cache entry whether the request succeeded or failed.
        OkExt.requestCache.remove(reqWrapper.tag())
    }
    deferred.await().apply {
        // Example: a page of five notices returns the first one; an empty or null list, a null
        // model or a failed request returns null.
        return this?.model?.list?.getOrNull(0)
    }
}
