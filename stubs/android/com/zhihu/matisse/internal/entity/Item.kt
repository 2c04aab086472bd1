// Stand-in for Matisse's Item (com.zhihu.matisse.internal.entity): one media row of a MediaStore query.
package com.zhihu.matisse.internal.entity

import android.content.ContentUris
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore

/**
 * Holds only the URI; Matisse's Item also keeps id, MIME type, size and duration.
 */
class Item(val contentUri: Uri) {
    companion object {
        @JvmStatic
        fun valueOf(c: Cursor): Item {
            val id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID))
            val mime = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)).orEmpty()
            val base = when {
                mime.startsWith("image") -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                mime.startsWith("video") -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                else -> MediaStore.Files.getContentUri("external")
            }
            return Item(ContentUris.withAppendedId(base, id))
        }
    }
}
