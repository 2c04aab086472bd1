/*
 * Loads up to fifty partners of type 3 with a blocking GET, then POSTs their uids to ask which are
 * online and copies each online flag onto the matching user. Each request follows the same steps.
 * It registers its call in OkExt.requestCache under its tag, runs it, parses the body into a
 * CompletableDeferred, and removes the tag in finally. Cancelling a deferred also cancels its
 * call. Failures complete the deferred with null and notify OkExt.globalFailHandler, so the caller
 * sees null, an empty list or users without online flags rather than an exception.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.lxj.androidktx.okhttp.OkExt
import com.lxj.androidktx.okhttp.http
import com.jalbetia.laiyiju.global.BaseResponse
import com.jalbetia.laiyiju.global.Const
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CompletableDeferred

/**
 * 获取附近用户
 */
suspend fun getNearbyUsers(): ArrayList<User>? {


    // Only page 1 with pageSize 50 is requested, and nothing asks for further pages.
    val getWrapper = "game/gameInviteRecord/queryPartners".http(baseUrlTag = Const.GameBaseUrlTag)
        .params(mapOf("type" to 3, "pageNum" to 1, "pageSize" to 50), true)
    val getCall = OkExt.okHttpClient.newCall(
        getWrapper.buildGetRequest().newBuilder().tag(getWrapper.tag()).build()
    )
    // The cache entry lives only while execute runs, because the finally block removes it whether
    // the call succeeds, fails or throws.
    OkExt.requestCache[getWrapper.tag()] = getCall
    val getDeferred = CompletableDeferred<BaseResponse<out ListWrapper<User>>?>()
    // cancelling the deferred also cancels the pending request
    getDeferred.invokeOnCompletion {
        // invokeOnCompletion also fires on normal completion, so this check limits cleanup to
        // cancellation.
        if (getDeferred.isCancelled) {
            OkExt.requestCache.remove(getWrapper.tag())
            getCall.cancel()
        }
    }
    try {
        // execute blocks the calling thread until the server answers, even though the function is
        // declared suspend.
        val response = getCall.execute()
        if (response.isSuccessful && response.body() != null) {
            if (BaseResponse::class == String::class) {
                getDeferred.complete(response.body()!!.string() as BaseResponse<out ListWrapper<User>>)
            } else if (BaseResponse::class == File::class) {
                val file = File(getWrapper.savePath)
                if (!file.exists())
                    file.createNewFile()
                val inputStream = response.body()!!.byteStream()
                val fos = FileOutputStream(file)
                inputStream.copyTo(fos)
                getDeferred.complete(file as BaseResponse<out ListWrapper<User>>)
            } else {
                val text = response.body()!!.string()
                // Every parse builds a fresh Gson using the shared date format, and it is lenient
                // only when OkExt.lenientJson is set.
                val gb = GsonBuilder().setDateFormat(OkExt.dateFormat)
                if (OkExt.lenientJson) gb.setLenient()
                getDeferred.complete(
                    gb.create()
                        .fromJson(text, object : TypeToken<BaseResponse<ListWrapper<User>>>() {}.type)
                )
            }
        } else {
            // A non-2xx status or missing body counts as failure, and the global handler then gets
            // null instead of an exception.
            getDeferred.complete(null)
            OkExt.globalFailHandler?.invoke(null)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // Gson parse errors are runtime exceptions, so malformed JSON also ends up here as a null
        // result.
        getDeferred.complete(null)
        OkExt.globalFailHandler?.invoke(e)
    } finally {
        OkExt.requestCache.remove(getWrapper.tag())
    }
    // The deferred was already completed above, so await returns at once.
    val res = getDeferred.await()
    // Only a response the server marks unsuccessful returns null; a null response goes on with an
    // empty list.
    if (res != null && !res.isSuccess()) {
        return null
    }
    val list = res?.model?.list ?: arrayListOf()
    // The uids are comma-joined, so uids 7 and 9 become "7,9", and an empty list sends an empty
    // string.
    val reqWrapper = "game/gameRoom/userOnline".http(baseUrlTag = Const.GameBaseUrlTag).params(mapOf("uids" to list.indices.joinToString(",") {
        list[it].uid.toString()
    }))
    val call = OkExt.okHttpClient.newCall(
        reqWrapper.buildPostRequest().newBuilder().tag(reqWrapper.tag()).build()
    )
    OkExt.requestCache[reqWrapper.tag()] = call
    val deferred = CompletableDeferred<BaseResponse<out ArrayList<OnlineInfo>?>?>()
    // cancelling the deferred also cancels the pending request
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
                deferred.complete(response.body()!!.string() as BaseResponse<out ArrayList<OnlineInfo>?>?)
            } else if (BaseResponse::class == File::class) {
                val file = File(reqWrapper.savePath)
                if (!file.exists())
                    file.createNewFile()
                val inputStream = response.body()!!.byteStream()
                val fos = FileOutputStream(file)
                inputStream.copyTo(fos)
                deferred.complete(file as BaseResponse<out ArrayList<OnlineInfo>?>?)
            } else {
                val text = response.body()!!.string()
                val gb = GsonBuilder().setDateFormat(OkExt.dateFormat)
                if (OkExt.lenientJson) gb.setLenient()
                deferred.complete(
                    gb.create()
                        .fromJson(
                            text,
                            object : TypeToken<BaseResponse<ArrayList<OnlineInfo>>>() {}.type
                        )
                )
            }
        } else {
            deferred.complete(null)
            OkExt.globalFailHandler?.invoke(null)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        deferred.complete(null)
        OkExt.globalFailHandler?.invoke(e)
    } finally {
        OkExt.requestCache.remove(reqWrapper.tag())
    }
    val infos = deferred.await()
    // If the online lookup fails, the partner list is still returned with its online fields as
    // first parsed.
    if (infos == null || !infos.isSuccess()) return list
    list.forEach { user ->
        val info = infos.model?.firstOrNull { it.uid == user.uid }
        info?.let { user.online = it.online }
    }
    return list
}
