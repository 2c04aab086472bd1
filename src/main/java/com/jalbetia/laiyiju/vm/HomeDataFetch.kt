/*
 * Loads the home screen data with two GET requests run one after the other: first the banner list
 * from "home/adv", then the game data from "game/list/homeGame". The banner list is then attached
 * to the game result. While each request runs, its call is stored in OkExt.requestCache under the
 * wrapper's tag. Its parsed result goes into a CompletableDeferred, which cancels the call if the
 * deferred is cancelled. A non-2xx status, a missing body or an exception gives null and notifies
 * OkExt.globalFailHandler. A failed banner request leaves banner null, but a failed game request
 * makes the whole result null.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.lxj.androidktx.okhttp.OkExt
import com.lxj.androidktx.okhttp.http
import com.jalbetia.laiyiju.global.BaseResponse
import kotlinx.coroutines.CompletableDeferred
import java.io.File
import java.io.FileOutputStream

internal class HomeDataFetch {

    suspend fun fetch(): HomeData? {

        // The wrapper's tag is set on the request and is also the requestCache key, so cleanup and
        // cancellation can find this call by that tag.
        val adv = "home/adv".http()
        val advReq = adv.buildGetRequest().newBuilder().tag(adv.tag()).build()
        val advCall = OkExt.okHttpClient.newCall(advReq)
        OkExt.requestCache[adv.tag()] = advCall
        val advDeferred = CompletableDeferred<BaseResponse<ArrayList<BannerData>>?>()
        // Drop the cached call and cancel it once the deferred is cancelled
        advDeferred.invokeOnCompletion {
            // Completing with a value or with null is not a cancellation, so a finished request is
            // never cancelled here.
            if (advDeferred.isCancelled) {
                OkExt.requestCache.remove(adv.tag())
                advCall.cancel()
            }
        }
        try {
            // execute runs the request synchronously on the calling thread, so the deferred is
            // already complete when it is awaited and await returns at once.
            val response = advCall.execute()
            // On this path the fail handler gets a null cause, while the catch block passes the
            // thrown exception.
            if (!response.isSuccessful || response.body() == null) {
                advDeferred.complete(null)
                OkExt.globalFailHandler?.invoke(null)
            } else {
                advDeferred.complete(
                    if (BaseResponse::class.java == String::class.java) {
                        response.body()!!.string() as BaseResponse<ArrayList<BannerData>>
                    } else if (BaseResponse::class.java == File::class.java) {
                        val file = File(adv.savePath)
                        if (!file.exists()) file.createNewFile()
                        response.body()!!.byteStream().copyTo(FileOutputStream(file))
                        file as BaseResponse<ArrayList<BannerData>>
                    } else {
                        val json = response.body()!!.string()
                        val builder = GsonBuilder().setDateFormat(OkExt.dateFormat)
                        if (OkExt.lenientJson) builder.setLenient()
                        // The anonymous TypeToken keeps the full generic type, so Gson builds
                        // BannerData elements rather than plain maps.
                        builder.create().fromJson<BaseResponse<ArrayList<BannerData>>>(
                            json, object : TypeToken<BaseResponse<ArrayList<BannerData>>>() {}.type
                        )
                    }
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            advDeferred.complete(null)
            OkExt.globalFailHandler?.invoke(e)
        } finally {
            // This runs on success and on failure, so the tag never stays in requestCache after
            // the request ends.
            OkExt.requestCache.remove(adv.tag())
        }
        // A failed banner request only leaves banner null, and the game request still runs
        // afterwards.
        val banner = advDeferred.await()?.model


        val game = "game/list/homeGame".http()
        val gameReq = game.buildGetRequest().newBuilder().tag(game.tag()).build()
        val gameCall = OkExt.okHttpClient.newCall(gameReq)
        OkExt.requestCache[game.tag()] = gameCall
        val gameDeferred = CompletableDeferred<BaseResponse<HomeData>?>()
        // Drop the cached call and cancel it once the deferred is cancelled
        gameDeferred.invokeOnCompletion {
            if (gameDeferred.isCancelled) {
                OkExt.requestCache.remove(game.tag())
                gameCall.cancel()
            }
        }
        try {
            val response = gameCall.execute()
            if (!response.isSuccessful || response.body() == null) {
                gameDeferred.complete(null)
                OkExt.globalFailHandler?.invoke(null)
            } else {
                gameDeferred.complete(
                    if (BaseResponse::class.java == String::class.java) {
                        response.body()!!.string() as BaseResponse<HomeData>
                    } else if (BaseResponse::class.java == File::class.java) {
                        val file = File(game.savePath)
                        if (!file.exists()) file.createNewFile()
                        response.body()!!.byteStream().copyTo(FileOutputStream(file))
                        file as BaseResponse<HomeData>
                    } else {
                        val json = response.body()!!.string()
                        val builder = GsonBuilder().setDateFormat(OkExt.dateFormat)
                        if (OkExt.lenientJson) builder.setLenient()
                        builder.create().fromJson<BaseResponse<HomeData>>(
                            json, object : TypeToken<BaseResponse<HomeData>>() {}.type
                        )
                    }
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            gameDeferred.complete(null)
            OkExt.globalFailHandler?.invoke(e)
        } finally {
            OkExt.requestCache.remove(game.tag())
        }
        // If the game request fails, homeData is null and the banner fetched earlier is dropped.
        val homeData = gameDeferred.await()?.model
        homeData?.banner = banner
        return homeData
    }

}
