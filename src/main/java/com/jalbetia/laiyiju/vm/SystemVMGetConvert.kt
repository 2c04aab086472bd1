/*
 * Fetches all money conversion entries with a blocking OkHttp call run inside a suspend function.
 * The call is stored in OkExt's request cache under the wrapper's tag while it runs, and a
 * CompletableDeferred carries the parsed response or null. Each path through the try block
 * completes the deferred before await is reached, and the finally block removes the cache entry on
 * every path.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.lxj.androidktx.okhttp.OkExt
import com.lxj.androidktx.okhttp.http
import com.jalbetia.laiyiju.global.BaseResponse
import java.io.File
import kotlinx.coroutines.CompletableDeferred

suspend fun getConvert(): ArrayList<MoneyConvert> ?{
    // The tag from this wrapper is the single key linking the request, the cache entry and its
    // later removal.
    val reqWrapper = "wallet/conver/getAll".http()
    //请求管理，传递tag
    val request = reqWrapper.buildGetRequest().newBuilder().tag(reqWrapper.tag()).build()
    val call = OkExt.okHttpClient.newCall(request)
    //加入缓存
    OkExt.requestCache[reqWrapper.tag()] = call
    val deferred = CompletableDeferred<BaseResponse<ArrayList<MoneyConvert>>?>()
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
        // A non-2xx status or missing body completes with null and reports to the global fail
        // handler with no exception.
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
                    // Gson uses the shared OkExt date format and is lenient only when
                    // OkExt.lenientJson is set.
                    val gson = GsonBuilder()
                        .setDateFormat(OkExt.dateFormat)
                        .run {
                            if(OkExt.lenientJson) setLenient() else this
                        }.create()
                    // The anonymous TypeToken subclass keeps the generic type, so Gson builds
                    // MoneyConvert items instead of plain maps.
                    gson.fromJson<BaseResponse<ArrayList<MoneyConvert>>>(response.body()!!.string(), object : TypeToken<BaseResponse<ArrayList<MoneyConvert>>>() {}.type)
                }
            }
            @Suppress("UNCHECKED_CAST")
            deferred.complete(jsonResult as BaseResponse<ArrayList<MoneyConvert>>?)
        } else {
            deferred.complete(null)
            //回调到全局异常/失败处理
            OkExt.globalFailHandler?.invoke(null)
        }
    } catch (e: Exception) {
        // Network, I/O, parse and cast failures all end here: the error is printed, the result
        // becomes null and the handler receives the exception.
        e.printStackTrace()
        deferred.complete(null)
        //回调到全局异常/失败处理
        OkExt.globalFailHandler?.invoke(e)
    } finally {
        // Runs after success and failure alike, so the cache never keeps a finished call.
        OkExt.requestCache.remove(reqWrapper.tag())
    }
    // The deferred is already complete, so await returns without suspending; a null response or a
    // null model both yield null.
    deferred.await().apply {
        return this?.model
    }
}
