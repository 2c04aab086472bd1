// Stand-in for AndroidKTX's VerifyView (com.lxj.androidktx.widget): a text button that counts down and stays disabled while counting.
package com.lxj.androidktx.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.lxj.androidktx.R

class VerifyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    interface CountDownCallback {
        fun onStart()
        fun onEnd()
    }

    private val duration: Int
    private val countText: String
    private val endText: CharSequence
    private var left = 0
    private var callback: CountDownCallback? = null
    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.VerifyView)
        duration = a.getInt(R.styleable.VerifyView_vv_duration, 60)
        countText = a.getString(R.styleable.VerifyView_vv_countText) ?: "%ds"
        endText = a.getString(R.styleable.VerifyView_vv_endText) ?: text
        a.recycle()
    }

    private val tick = object : Runnable {
        override fun run() {
            if (left <= 0) return stop()
            text = countText.format(left--)
            postDelayed(this, 1000)
        }
    }

    fun setCallback(callback: CountDownCallback) {
        this.callback = callback
    }

    fun start() {
        if (left > 0) return
        left = duration
        isEnabled = false
        callback?.onStart()
        tick.run()
    }

    fun stop() {
        removeCallbacks(tick)
        left = 0
        text = endText
        isEnabled = true
        callback?.onEnd()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        removeCallbacks(tick)
    }
}
