// Stand-in for AndroidKTX's ImagePicker (com.lxj.androidktx.picker): the device's image picker and camera; paths come from the result Intent.
package com.lxj.androidktx.picker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import androidx.fragment.app.Fragment
import com.lxj.androidktx.AndroidKTX
import java.io.File

object ImagePicker {
    private fun pick(isCrop: Boolean, showCamera: Boolean, maxNum: Int): Intent {
        val i = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxNum > 1)
        if (isCrop) i.putExtra("crop", "true")
        return if (!showCamera) i else Intent.createChooser(i, null).putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(Intent(MediaStore.ACTION_IMAGE_CAPTURE)))
    }

    fun startPicker(activity: Activity, requestCode: Int, isCrop: Boolean = false, showCamera: Boolean = false, maxNum: Int = 9) =
        runCatching { activity.startActivityForResult(pick(isCrop, showCamera, maxNum), requestCode) }

    fun startPicker(fragment: Fragment, requestCode: Int, isCrop: Boolean = false, showCamera: Boolean = false, maxNum: Int = 9) =
        runCatching { fragment.startActivityForResult(pick(isCrop, showCamera, maxNum), requestCode) }

    fun startCamera(activity: Activity, requestCode: Int) = runCatching { activity.startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), requestCode) }

    private fun newFile() = File(AndroidKTX.context.cacheDir, "pick_${System.nanoTime()}.jpg")

    /** Local file paths of the picked images (content is copied into the cache) or of the camera's picture. */
    fun fetchResult(data: Intent?): List<String> {
        val clip = data?.clipData
        val uris = if (clip != null) (0 until clip.itemCount).map { clip.getItemAt(it).uri } else listOfNotNull(data?.data)
        val paths = uris.mapNotNull { u ->
            if (u.scheme == "file") u.path else runCatching {
                newFile().also { f -> AndroidKTX.context.contentResolver.openInputStream(u)!!.use { i -> f.outputStream().use { i.copyTo(it) } } }.path
            }.getOrNull()
        }
        @Suppress("DEPRECATION")
        val shot = data?.extras?.get("data") as? Bitmap ?: return paths
        return paths + newFile().also { f -> f.outputStream().use { shot.compress(Bitmap.CompressFormat.JPEG, 90, it) } }.path
    }
}
