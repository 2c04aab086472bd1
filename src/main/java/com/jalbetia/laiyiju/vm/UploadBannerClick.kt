/*
 * Reports a home banner click in the background. It posts the click time, banner id and user id,
 * and registers the call in OkExt's request cache under the request tag. It then runs the call
 * synchronously inside the coroutine and parses the reply into a deferred.
 */
package com.jalbetia.laiyiju.vm

import com.blankj.utilcode.util.TimeUtils
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.lxj.androidktx.okhttp.OkExt
import com.lxj.androidktx.okhttp.http
import com.jalbetia.laiyiju.global.BaseResponse
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.Call
import java.io.File

//首页banner点击的上传
fun uploadBannerClick(bannerId:Int){
    // Nothing waits on this coroutine, so the caller returns at once and failures show only
    // through the global fail handler.
    GlobalScope.launch {
        // With no logged-in user, nUid becomes the string "null", because toString is applied to
        // the nullable id.
        val post = "home/advClick".http()
            .params(
                mapOf(
                    "dClick" to TimeUtils.getNowString(),
                    "nAdv" to bannerId,
                    "nUid" to  AppVM.userData.value?.id.toString()
                ),
                true
            )
        // The call keeps the request's tag, so the cache entry and the call are found by that tag.
        val call: Call = post.buildPostRequest().newBuilder().tag(post.tag())
            .build().let { OkExt.okHttpClient.newCall(it) }
            .also { call -> OkExt.requestCache[post.tag()] = call }
        val deferred = CompletableDeferred<BaseResponse<Any>?>().also { deferred ->
            // a cancelled request is dropped from the cache and the call aborted
            deferred.invokeOnCompletion {
                if (deferred.isCancelled) {
                    OkExt.requestCache.remove(post.tag())
                    call.cancel()
                }
            }
        }
        try {
            val response = call.execute()
            if (response.isSuccessful && response.body() != null) {
                // The subject is always BaseResponse's class, so only the else branch matches and
                // parses the body as JSON.
                when (BaseResponse::class.java) {
                    String::class.java -> deferred.complete(response.body()!!.string() as BaseResponse<Any>)
                    File::class.java -> {
                        val file = File(post.savePath)
                        if (!file.exists())
                            file.createNewFile()
                        response.body()!!.byteStream().copyTo(file.outputStream())
                        deferred.complete(file as BaseResponse<Any>)
                    }
                    else -> {
                        deferred.complete(
                            GsonBuilder().setDateFormat(OkExt.dateFormat)
                                .apply { if (OkExt.lenientJson) setLenient() }
                                .create()
                                .fromJson(response.body()!!.string(), object : TypeToken<BaseResponse<Any>>() {}.type)
                        )
                    }
                }
            } else {
                // A failed status or missing body completes with null and calls the handler with
                // no exception.
                deferred.complete(null)
                OkExt.globalFailHandler?.invoke(null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            deferred.complete(null)
            OkExt.globalFailHandler?.invoke(e)
        } finally {
            // This runs on success, failure and exception alike, so the tag leaves the cache once
            // the call ends.
            OkExt.requestCache.remove(post.tag())
        }
    }
}
