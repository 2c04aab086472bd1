/*
 * Callers await getUploadSign and pass its OSSSignInfo to upload, whose Deferred resolves to that
 * sign's url on success.
 */
package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.okhttp.OkExt
import com.lxj.androidktx.okhttp.get
import com.lxj.androidktx.okhttp.http
import com.jalbetia.laiyiju.global.BaseResponse
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import java.io.File

/**
 * File upload: the server signs an upload address for the file, then the file is PUT there.
 */
object UploadVM {

    //获取上传签名
    fun getUploadSign(path: String) =
        "sys/oss/sign".http().params(mapOf("fileName" to File(path).name)).get<BaseResponse<OSSSignInfo>>()

    //上传文件，成功时返回远程地址，失败为null
    fun upload(sign: OSSSignInfo, path: String): Deferred<String?> = GlobalScope.async(Dispatchers.IO) {
        // Runs on the IO dispatcher. Any exception, such as a file that doesn't exist or a null
        // ossUrl, yields null, and so does a non-2xx status. use closes the response in each case.
        try {
            val body = RequestBody.create(MediaType.parse("application/octet-stream"), File(path))
            OkExt.okHttpClient.newCall(Request.Builder().url(sign.ossUrl!!).put(body).build()).execute()
                .use { if (it.isSuccessful) sign.url else null }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
