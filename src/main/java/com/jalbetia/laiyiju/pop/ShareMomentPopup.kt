/*
 * A centred confirmation dialog that previews a moment before it is shared to a chosen target. The
 * target's avatar bitmap and name fill the header, and the moment's first image and its text fill
 * the body. Cancel only closes the dialog, while OK closes it and then calls onConfirm, so the
 * caller decides what confirming does.
 */
package com.jalbetia.laiyiju.pop

import android.annotation.SuppressLint
import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.visible
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.xpopup.core.CenterPopupView
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.moment.ShareToTargetInfo
import com.jalbetia.laiyiju.vm.Moment

@SuppressLint("ViewConstructor")
class ShareMomentPopup(
    context: Context,
    var moment: Moment,
    var shareTarget:ShareToTargetInfo,
    var onConfirm: () -> Unit
) : CenterPopupView(context) {

    override fun getImplLayoutId(): Int {
        return R.layout.popup_share_moment
    }

    override fun onCreate() {
        super.onCreate()
        findViewById<ImageView>(R.id.ivAvatar).setImageBitmap(shareTarget.avatar)
        findViewById<TextView>(R.id.tvName).text=shareTarget.name
        val urls = moment.urls
        // The image view is made visible and loaded only when the moment has at least one url, and
        // only urls[0] is shown, so an empty or null list never changes ivImage.
        if (!urls.isNullOrEmpty()){
            findViewById<ImageView>(R.id.ivImage).apply {
                visible()
                load(urls[0])
            }
        }
        findViewById<TextView>(R.id.tvText).text=moment.content
        findViewById<ShapeTextView>(R.id.tvCancel).click { dismiss() }
        // onConfirm runs inside dismissWith, after the dialog has closed, and only from this
        // button, never from cancel.
        findViewById<ShapeTextView>(R.id.tvOk).click {
            dismissWith {
                onConfirm()
            }
        }
    }

}
