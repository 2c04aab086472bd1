// Stand-in for AndroidKTX's okhttp DSL (com.lxj.androidktx.okhttp): requests on OkHttp, replies parsed by Gson.
package com.lxj.androidktx.okhttp

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap

object OkExt {
    const val DefaultUrlTag = "okhttp"
    val baseUrlMap = ConcurrentHashMap<String, String>()
    var okHttpClient = OkHttpClient()
    val requestCache = ConcurrentHashMap<Any, Call>()
    var dateFormat = "yyyy-MM-dd HH:mm:ss"
    var lenientJson = false
    var globalFailHandler: ((Exception?) -> Unit)? = null

    val gson: Gson get() = GsonBuilder().setDateFormat(dateFormat).apply { if (lenientJson) setLenient() }.create()
}

interface HttpCallback<T> {
    fun onSuccess(t: T)
}

fun String.http(baseUrlTag: String = OkExt.DefaultUrlTag) = RequestWrapper(this, baseUrlTag)

class RequestWrapper(private val path: String, private val baseUrlTag: String) {
    private val params = LinkedHashMap<String, Any?>()
    private val headers = LinkedHashMap<String, String>()
    private var isJson = false

    /** Where a File reply is written. */
    var savePath = ""

    private val url get() = if (path.startsWith("http")) path else OkExt.baseUrlMap[baseUrlTag].orEmpty() + path

    fun tag(): Any = this

    fun params(map: Map<String, Any?>, isJson: Boolean = false) = apply { params.putAll(map); this.isJson = isJson }

    fun headers(map: Map<String, String>) = apply { headers.putAll(map) }

    private fun builder(u: HttpUrl) = Request.Builder().url(u).apply { headers.forEach { (k, v) -> header(k, v) } }

    fun buildGetRequest(): Request = builder(HttpUrl.get(url).newBuilder()
        .apply { params.forEach { (k, v) -> if (v != null) addQueryParameter(k, v.toString()) } }.build()).get().build()

    fun buildPostRequest(): Request = builder(HttpUrl.get(url)).post(
        if (isJson) RequestBody.create(MediaType.get("application/json; charset=utf-8"), OkExt.gson.toJson(params))
        else FormBody.Builder().apply { params.forEach { (k, v) -> if (v != null) add(k, v.toString()) } }.build()
    ).build()

    @PublishedApi
    internal fun <T> execute(type: Type, post: Boolean): Deferred<T?> {
        val d = CompletableDeferred<T?>()
        fun fail(e: Exception?) {
            d.complete(null)
            OkExt.globalFailHandler?.invoke(e)
        }
        val call = try {
            OkExt.okHttpClient.newCall((if (post) buildPostRequest() else buildGetRequest()).newBuilder().tag(tag()).build())
        } catch (e: Exception) {
            fail(e)
            return d
        }
        OkExt.requestCache[tag()] = call
        d.invokeOnCompletion {
            OkExt.requestCache.remove(tag())
            if (d.isCancelled) call.cancel()
        }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = fail(e)

            @Suppress("UNCHECKED_CAST")
            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use { r ->
                        val body = r.body()
                        if (!r.isSuccessful || body == null) fail(null)
                        else d.complete(when (type) {
                            String::class.java -> body.string()
                            File::class.java -> File(savePath).also { f -> f.outputStream().use { body.byteStream().copyTo(it) } }
                            else -> OkExt.gson.fromJson<T>(body.string(), type)
                        } as T?)
                    }
                } catch (e: Exception) {
                    fail(e)
                }
            }
        })
        return d
    }
}

inline fun <reified T> RequestWrapper.get(): Deferred<T?> = execute(object : TypeToken<T>() {}.type, false)

inline fun <reified T> RequestWrapper.post(): Deferred<T?> = execute(object : TypeToken<T>() {}.type, true)

/** Calls [callback] on the main thread when the reply parses. */
inline fun <reified T> RequestWrapper.get(callback: HttpCallback<T>) {
    val d = get<T>()
    GlobalScope.launch(Dispatchers.Main) { d.await()?.let { callback.onSuccess(it) } }
}
