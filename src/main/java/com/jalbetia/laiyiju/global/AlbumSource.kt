/*
 * Loads the 20 newest rows of the external MediaStore files table that match a media type or the
 * GIF mime type and have a non-zero size, and publishes them as an Item list through a
 * StateLiveData. Callers first call one onCreate overload, which stores the context and starts
 * loader 1. The LoaderManager then calls onCreateLoader, which marks the data as loading, and
 * onLoadFinished, which converts the cursor. onDestroy removes loader 1.
 */
package com.jalbetia.laiyiju.global

import android.content.Context
import android.database.Cursor
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader

import com.lxj.androidktx.livedata.StateLiveData
import com.zhihu.matisse.internal.entity.Item

class AlbumSource: LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * The row cap rides inside the sort-order string, so the query ends in ORDER BY ... LIMIT 20;
     * API 29 and up sort by date taken, older versions by modification date.
     */
    private val orderBy: String = if (Build.VERSION.SDK_INT >= 29) "datetaken DESC LIMIT 20" else "date_modified DESC LIMIT 20"

    /**
     * Bound in order to the two placeholders in selection: the first to MEDIA_TYPE, the second to
     * MIME_TYPE.
     */
    private val selectionArgs = arrayOf("1", "image/gif")

    private val queryUri = MediaStore.Files.getContentUri("external")

    private val imageData = StateLiveData<ArrayList<Item>>()
    lateinit var context: Context
    private var mLoaderManager: LoaderManager? = null
    fun getImageData() = imageData

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        imageData.postLoading()
        return CursorLoader(context, queryUri, projection, selection, selectionArgs, orderBy)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        // Only the first non-empty result is kept: once the list has items, later cursor
        // deliveries are ignored, while an empty result is posted and replaced on the next load.
        if(imageData.value.isNullOrEmpty()) {
            val tmp = arrayListOf<Item>()
            while (data.moveToNext()) {
                tmp.add(Item.valueOf(data))
            }
            imageData.postValueAndSuccess(tmp)
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {

    }

    fun onCreate(fragment: Fragment) {
        // Here activity!! throws if the fragment is not attached; context must be set before the
        // loader calls onCreateLoader.
        context = fragment.activity!!
        mLoaderManager = LoaderManager.getInstance(fragment)
        mLoaderManager?.initLoader(1, null, this)
    }
    fun onCreate(activity: FragmentActivity) {
        context = activity
        mLoaderManager = LoaderManager.getInstance(activity)
        mLoaderManager?.initLoader(1, null, this)
    }

    private val projection = arrayOf(
        MediaStore.Files.FileColumns._ID,
        MediaStore.MediaColumns.DISPLAY_NAME,
        MediaStore.MediaColumns.MIME_TYPE,
        MediaStore.MediaColumns.SIZE,
        MediaStore.MediaColumns.DURATION)
    // Skip files whose size is zero bytes
    private val selection: String ="(${MediaStore.Files.FileColumns.MEDIA_TYPE}=? OR ${MediaStore.Files.FileColumns.MIME_TYPE}=?) AND ${MediaStore.MediaColumns.SIZE}>0"

    fun onDestroy() {
        mLoaderManager?.destroyLoader(1)
    }
}
