/*
 * Fetches an upload sign for a local image, uploads it, and delivers the path and resulting url as
 * UploadInfo.
 */
package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.livedata.StateLiveData

object UploadListVM {

    val uploadListImageResult = StateLiveData<UploadInfo>()

    fun uploadListImage(path: String) {
        uploadListImageResult.launchAndSmartPost {
            val info = UploadInfo(path)

            // A missing sign returns info with an empty url and skips the upload.
            val sign = UploadVM.getUploadSign(path).await()?.model ?: return@launchAndSmartPost info
            info.url = UploadVM.upload(sign, path).await() ?: ""
            info
        }
    }
}
