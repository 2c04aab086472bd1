// Stand-in for AndroidKTX's utilities (com.lxj.androidktx.util): pinyin initials, app folders, QR scan (device), app update download.
package com.lxj.androidktx.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import com.lxj.androidktx.AndroidKTX
import com.lxj.androidktx.okhttp.get
import com.lxj.androidktx.okhttp.http
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.sourceforge.pinyin4j.PinyinHelper
import java.io.File

object PinyinUtils {
    /** The pinyin initial of the first character, the character itself when it has no pinyin, "#" for no text. */
    fun getPinyinFirstLetter(s: String?): String {
        val c = s?.firstOrNull() ?: return "#"
        return PinyinHelper.toHanyuPinyinStringArray(c)?.firstOrNull()?.take(1) ?: c.toString()
    }
}

/** The app's folders, kept in its own storage, so no permission is needed. */
object DirManager {
    val downloadDir get() = File(AndroidKTX.context.getExternalFilesDir(null) ?: AndroidKTX.context.filesDir, "download")

    fun init(callback: (granted: Boolean) -> Unit) = callback(downloadDir.run { isDirectory || mkdirs() })
}

/** Scans through the device's QR scanner app; its text comes back in the result Intent's "SCAN_RESULT". */
object QrCodeUtil {
    private var code = -1
    private fun intent(requestCode: Int) = Intent("com.google.zxing.client.android.SCAN").also { code = requestCode }

    fun start(activity: Activity, requestCode: Int) = runCatching { activity.startActivityForResult(intent(requestCode), requestCode) }

    fun start(fragment: Fragment, requestCode: Int) = runCatching { fragment.startActivityForResult(intent(requestCode), requestCode) }

    fun fetchResult(requestCode: Int, data: Intent?): String? = if (requestCode == code) data?.getStringExtra("SCAN_RESULT") else null
}

data class CommonUpdateInfo(val url: String?, val sContent: String? = null)

object VersionUpdateUtil {
    /** Downloads the APK into the app's download folder, then hands it to the device's installer. */
    fun downloadAndInstallApk(info: CommonUpdateInfo) {
        val url = info.url ?: return
        GlobalScope.launch(Dispatchers.IO) {
            val req = url.http().apply { savePath = File(DirManager.downloadDir.apply { mkdirs() }, "update.apk").path }
            val apk = req.get<File>().await() ?: return@launch
            withContext(Dispatchers.Main) {
                runCatching {
                    AndroidKTX.context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
                }
            }
        }
    }
}
