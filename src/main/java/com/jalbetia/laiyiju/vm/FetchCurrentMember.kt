/*
 * Fetches the current member with a GET to member/get and returns the parsed model, or null if the
 * request fails. While the call runs it is stored in OkExt.requestCache under the request
 * wrapper's tag, and a completion hook on a CompletableDeferred cancels it if the deferred is
 * cancelled. The call runs synchronously, its outcome is put into the deferred, and the function
 * then awaits the deferred and unwraps model.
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

internal suspend fun fetchCurrentMember(): CurrentMember? {
            val reqWrapper = "member/get".http()
            val request = reqWrapper.buildGetRequest()
            val req = request.newBuilder()
                    .tag(reqWrapper.tag())
                    .build()
            val call = OkExt.okHttpClient.newCall(req)
            // Registering under the tag lets other code find and cancel this call; the finally
            // block removes it on every path.
            OkExt.requestCache[reqWrapper.tag()] = call
            val deferred = CompletableDeferred<BaseResponse<CurrentMember>?>()
            // Cancel the HTTP call if the awaiting coroutine is cancelled
            deferred.invokeOnCompletion {
                if (deferred.isCancelled) {
                    OkExt.requestCache.remove(reqWrapper.tag())
                    call.cancel()
                }
            }
            try {
                // execute is synchronous in OkHttp, so the calling thread blocks until the
                // response arrives.
                val response = call.execute()
                if (response.isSuccessful && response.body() != null) {
                    if (BaseResponse::class.java == String::class.java) {
                        deferred.complete(response.body()!!.string() as BaseResponse<CurrentMember>?)
                    } else if (BaseResponse::class.java == File::class.java) {
                        val file = File(reqWrapper.savePath)
                        if (!file.exists()) file.createNewFile()
                        response.body()!!.byteStream().copyTo(FileOutputStream(file))
                        deferred.complete(file as BaseResponse<CurrentMember>?)
                    } else {
                        val jsonStr = response.body()!!.string()
                        // Parses with OkExt.dateFormat for dates, and leniently when
                        // OkExt.lenientJson is set.
                        deferred.complete(GsonBuilder().setDateFormat(OkExt.dateFormat)
                                .apply {
                                    if (OkExt.lenientJson) {
                                        setLenient()
                                    }
                                }.create().fromJson(jsonStr, object : TypeToken<BaseResponse<CurrentMember>>() {}.type))
                    }
                } else {
                    // A non-success status or a missing body yields null, and the global fail
                    // handler gets null because there is no exception to pass.
                    deferred.complete(null)
                    response.close()
                    OkExt.globalFailHandler?.invoke(null)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Any exception also yields null, but the global fail handler receives the
                // exception.
                deferred.complete(null)
                OkExt.globalFailHandler?.invoke(e)
            } finally {
                OkExt.requestCache.remove(reqWrapper.tag())
            }
            // Every try/catch path has already completed the deferred, so await does not wait on
            // the network.
            val response = deferred.await()
            return response?.model
        }
