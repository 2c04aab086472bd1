// Stand-in for XPopup (com.lxj.xpopup.XPopup): the builder that sets popup options and makes popups.
package com.lxj.xpopup

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lxj.xpopup.core.AttachPopupView
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.enums.PopupAnimation
import com.lxj.xpopup.impl.LoadingPopupView
import com.lxj.xpopup.interfaces.SimpleCallback
import com.lxj.xpopup.interfaces.XPopupImageLoader

object XPopup {
    /**
     * Fixed at 300 here, while the real XPopup returns a duration that XPopup.setAnimationDuration
     * can change.
     */
    @JvmStatic
    fun getAnimationDuration() = 300

    class Builder(private val context: Context?) {
        internal var touchOutside = true
        internal var backPressed = true
        internal var shadowBg = true
        internal var atView: View? = null
        internal var touchPoint: PointF? = null
        internal var centerHorizontal = false
        internal var offsetY = 0
        internal var width = 0
        internal var radius = 0
        internal var callback: SimpleCallback? = null

        fun dismissOnTouchOutside(b: Boolean) = apply { touchOutside = b }
        fun dismissOnBackPressed(b: Boolean) = apply { backPressed = b }
        fun hasShadowBg(b: Boolean) = apply { shadowBg = b }
        fun atView(v: View) = apply { atView = v }
        fun isCenterHorizontal(b: Boolean) = apply { centerHorizontal = b }
        fun offsetY(y: Int) = apply { offsetY = y }
        fun popupWidth(w: Int) = apply { width = w }
        fun borderRadius(r: Int) = apply { radius = r }
        fun setPopupCallback(c: SimpleCallback) = apply { callback = c }
        // accepted; popups here are kept after dismiss, not dragged, and shown without animation
        @Suppress("UNUSED_PARAMETER") fun isDestroyOnDismiss(b: Boolean) = this
        @Suppress("UNUSED_PARAMETER") fun enableDrag(b: Boolean) = this
        @Suppress("UNUSED_PARAMETER") fun isRequestFocus(b: Boolean) = this
        @Suppress("UNUSED_PARAMETER") fun popupAnimation(a: PopupAnimation) = this

        /** Attach popups open at the last touch on [v]. */
        @SuppressLint("ClickableViewAccessibility")
        fun watchView(v: View) = apply {
            v.setOnTouchListener { _, e -> if (e.action == MotionEvent.ACTION_DOWN) touchPoint = PointF(e.rawX, e.rawY); false }
        }

        fun <T : BasePopupView> asCustom(p: T): T = p.also { it.b = this }

        fun asLoading(title: String? = null) = asCustom(LoadingPopupView(context!!).also { if (title != null) it.setTitle(title) })

        /**
         * In this stub the image is only fitted into a black full-screen view and dismissed on a
         * tap. Unlike XPopup's image viewer, it has no pinch zoom and no transition from srcView.
         */
        fun asImageViewer(srcView: ImageView?, url: Any, loader: XPopupImageLoader): BasePopupView =
            asCustom(object : BasePopupView(context!!) {
                override fun implView() = ImageView(context).apply {
                    setBackgroundColor(Color.BLACK)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    srcView?.drawable?.let { setImageDrawable(it) }
                    loader.loadImage(0, url, this)
                    setOnClickListener { dismiss() }
                }
                override fun boxParams() = FrameLayout.LayoutParams(-1, -1)
            })

        fun asAttachList(data: Array<String>, iconIds: IntArray?, listener: (Int, String) -> Unit) =
            asAttachList(data, iconIds, listener, 0, 0, Gravity.CENTER)

        /** The layout ids are accepted; the list is built in code. */
        @Suppress("UNUSED_PARAMETER")
        fun asAttachList(
            data: Array<String>, iconIds: IntArray?, listener: (Int, String) -> Unit,
            layoutId: Int, itemLayoutId: Int, gravity: Int
        ): AttachPopupView = asCustom(object : AttachPopupView(context!!) {
            override fun implView() = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                background = GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = radius.toFloat() }
                data.forEachIndexed { i, s ->
                    addView(TextView(context).apply {
                        text = s
                        this.gravity = gravity or Gravity.CENTER_VERTICAL
                        setTextColor(Color.DKGRAY)
                        setPadding(30, 24, 30, 24)
                        iconIds?.getOrNull(i)?.let { setCompoundDrawablesWithIntrinsicBounds(it, 0, 0, 0); compoundDrawablePadding = 16 }
                        setOnClickListener { listener(i, s); dismiss() }
                    }, LinearLayout.LayoutParams(-1, -2))
                }
            }
        })
    }
}
