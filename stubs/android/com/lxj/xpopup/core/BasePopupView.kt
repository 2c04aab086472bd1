// Stand-in for XPopup's popup views (com.lxj.xpopup.core): a layer over the activity's content holding the inflated popup.
package com.lxj.xpopup.core

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import com.lxj.xpopup.XPopup

abstract class BasePopupView(context: Context) : FrameLayout(context) {
    internal var b = XPopup.Builder(context)
    var isShow = false
        private set
    private var created = false
    private var afterDismiss: (() -> Unit)? = null
    private val main = Handler(Looper.getMainLooper())
    private val back = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (b.callback?.onBackPressed(this@BasePopupView) != true && b.backPressed) dismiss()
        }
    }

    /** Holds the popup's own view; sized by getPopupWidth and getMaxWidth. */
    internal val box = object : FrameLayout(context) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            var ws = widthMeasureSpec
            val pw = getPopupWidth()
            val mw = getMaxWidth()
            if (pw > 0) ws = MeasureSpec.makeMeasureSpec(pw, MeasureSpec.EXACTLY)
            else if (mw > 0 && MeasureSpec.getSize(ws) > mw) ws = MeasureSpec.makeMeasureSpec(mw, MeasureSpec.AT_MOST)
            super.onMeasure(ws, heightMeasureSpec)
        }
    }

    open fun getImplLayoutId() = 0
    open fun getMaxWidth() = 0
    open fun getPopupWidth() = b.width
    open fun onCreate() {}
    open fun onShow() {}
    open fun onDismiss() {}

    internal open fun implView(): View = LayoutInflater.from(context).inflate(getImplLayoutId(), box, false)
    internal open fun boxParams() = LayoutParams(-2, -2, Gravity.CENTER)

    private fun activity(): Activity? {
        var c: Context? = context
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }

    open fun show(): BasePopupView {
        if (isShow) return this
        isShow = true
        main.post {
            val act = activity()
            if (!isShow || parent != null || act == null) return@post
            if (!created) {
                created = true
                box.isClickable = true
                box.addView(implView())
                addView(box)
                onCreate()
            }
            box.layoutParams = boxParams()
            setBackgroundColor(if (b.shadowBg) 0x7F000000 else 0)
            setOnClickListener { if (b.touchOutside) dismiss() }
            act.findViewById<ViewGroup>(android.R.id.content)?.addView(this, LayoutParams(-1, -1))
            (act as? ComponentActivity)?.onBackPressedDispatcher?.addCallback(back)
            // The builder's callback is used here only for onBackPressed, while the real XPopup
            // also calls the popup callback's onShow and onDismiss.
            onShow()
        }
        return this
    }

    fun dismiss() {
        isShow = false
        main.post {
            if (isShow) return@post
            if (parent != null) {
                (parent as ViewGroup).removeView(this)
                back.remove()
                onDismiss()
            }
            afterDismiss?.also { afterDismiss = null }?.invoke()
        }
    }

    /** Dismisses, then runs [r]. */
    fun dismissWith(r: (() -> Unit)?) {
        afterDismiss = r
        dismiss()
    }

    fun delayDismissWith(delay: Long, r: (() -> Unit)?) {
        main.postDelayed({ dismissWith(r) }, delay)
    }
}

open class CenterPopupView(context: Context) : BasePopupView(context) {
    override fun getMaxWidth() = (resources.displayMetrics.widthPixels * 0.8f).toInt()
}

open class BottomPopupView(context: Context) : BasePopupView(context) {
    override fun boxParams() = LayoutParams(-1, -2, Gravity.BOTTOM)
}

/** Sits at the top, moved down by offsetY, centred when isCenterHorizontal. */
open class PositionPopupView(context: Context) : BasePopupView(context) {
    override fun boxParams() = LayoutParams(-2, -2, Gravity.TOP or if (b.centerHorizontal) Gravity.CENTER_HORIZONTAL else Gravity.START)
        .apply { topMargin = b.offsetY }
}

/** Opens below atView (or the last touch on the watched view), above it when there is no room below. */
open class AttachPopupView(context: Context) : BasePopupView(context) {
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, bottom: Int) {
        super.onLayout(changed, l, t, r, bottom)
        val me = IntArray(2).also { getLocationOnScreen(it) }
        val a = IntArray(2)
        var h = 0
        b.atView?.let { it.getLocationOnScreen(a); h = it.height } ?: b.touchPoint?.let { a[0] = it.x.toInt(); a[1] = it.y.toInt() }
        val x = (a[0] - me[0]).coerceIn(0, (width - box.measuredWidth).coerceAtLeast(0))
        var y = a[1] - me[1] + h + b.offsetY
        if (y + box.measuredHeight > height) y = (a[1] - me[1] - box.measuredHeight).coerceAtLeast(0)
        box.layout(x, y, x + box.measuredWidth, y + box.measuredHeight)
    }

    override fun boxParams() = LayoutParams(-2, -2, Gravity.TOP or Gravity.START)
}
