/*
 * Shows the device images supplied by AlbumSource in a horizontal list where the user can tick up
 * to nine, then posts the ticked file paths as one list on the IMSelectImage event. The selection
 * lives in checkPaths, keyed by absolute path, and every change is followed by a full adapter
 * refresh so the tick icons are redrawn. A separate button opens ImagePicker with request code 1,
 * and onActivityResult posts any non-empty result on the same event.
 */
package com.jalbetia.laiyiju.frag.im

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.UriUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.base.StateFragment
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.horizontal
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.picker.ImagePicker
import com.lxj.androidktx.widget.RoundImageView
import com.lxj.androidktx.widget.ShapeTextView
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.global.AlbumSource
import com.jalbetia.laiyiju.global.EventAction

/**
 * 查看其他选择图片
 * 选中相片显示角标
 * 发送的时候所有图片一次性发出去
 */
class AlbumFragment : StateFragment() {

    /**
     * Started in initView and stopped in onDestroy, so its use is bound to this fragment's
     * lifetime.
     */
    val albumSource = AlbumSource()
    /**
     * Absolute paths of ticked images in tick order; membership decides which icon each row shows,
     * and the list is emptied after a send.
     */
    val checkPaths = ArrayList<String>()
    override fun getLayoutId() = R.layout.fragment_album

    override fun initView() {
        albumSource.onCreate(this)
        stateLayout!!.observeState(this, albumSource.getImageData(), onSuccess = {
            val rv = requireView().findViewById<RecyclerView>(R.id.rvAlbum)
            rv.itemAnimator = null
            requireView().findViewById<RecyclerView>(R.id.rvAlbum).horizontal()
                .bindData(albumSource.getImageData().value!!, R.layout.adapter_album) { holder, t, position ->
                    val file = UriUtils.uri2File(t.contentUri)
                    // The selection is keyed by this path rather than the content URI, so one file
                    // maps to one entry in checkPaths.
                    val path = file.absolutePath
                    holder.getView<RoundImageView>(R.id.image).cornerRadius = AdaptScreenUtils.pt2Px(10f)
                    holder.getView<ImageView>(R.id.image).load(path, radius = true)
                    holder.getView<ImageView>(R.id.check).setImageResource(if (checkPaths.contains(path)) R.mipmap.xuanzhong_icon else R.mipmap.weixuanzhong_icon)
                    holder.getView<View>(R.id.check).click {
                        if (checkPaths.contains(path)) {
                            checkPaths.remove(path)
                        } else {
                            // Adding is refused once nine are held: with 9 ticked, a tenth tap
                            // only shows a toast, while unticking is never limited.
                            if (checkPaths.size == 9) {
                                ToastUtils.showShort("一次最多选择9张图片")
                                return@click
                            }
                            checkPaths.add(path)
                        }
                        // Rebinds every row so each check icon re-reads checkPaths after the
                        // toggle.
                        requireView().findViewById<RecyclerView>(R.id.rvAlbum).adapter?.notifyDataSetChanged()
                    }
                }
        })

        requireView().findViewById<TextView>(R.id.btnAlbum).click {
            // Request code 1 must match the check in onActivityResult; the picker is capped at
            // nine, like the inline selection.
            ImagePicker.startPicker(this, 1, maxNum = 9)
        }

        requireView().findViewById<ShapeTextView>(R.id.btnSend).click {
            // Taps before the image data has loaded, or with nothing ticked, do nothing.
            if (albumSource.getImageData().value == null) return@click
            if (checkPaths.isEmpty()) return@click

            LiveEventBus.get<Any>(EventAction.IMSelectImage).post(checkPaths)
            // Clearing and then refreshing resets all ticks once the paths are posted.
            checkPaths.clear()
            requireView().findViewById<RecyclerView>(R.id.rvAlbum).adapter?.notifyDataSetChanged()

        }
    }

    override fun initData() {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1) {
            val list = ImagePicker.fetchResult(data)
            // A cancelled or empty pick posts nothing.
            if (list != null && list.isNotEmpty()) {
                LiveEventBus.get<Any>(EventAction.IMSelectImage).post(list)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        albumSource.onDestroy()
    }

}
