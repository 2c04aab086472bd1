// Stand-in for XPopup's LoadingPopupView (com.lxj.xpopup.impl): a spinner with an optional title.
package com.lxj.xpopup.impl

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.lxj.xpopup.core.CenterPopupView

open class LoadingPopupView(context: Context) : CenterPopupView(context) {
    private val tv = TextView(context).apply { setTextColor(Color.WHITE); visibility = GONE }
    private var title: CharSequence? = null
        set(v) {
            field = v
            tv.text = v
            tv.visibility = if (v.isNullOrEmpty()) GONE else VISIBLE
        }

    fun setTitle(t: String) = apply { title = t }

    override fun implView() = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setPadding(48, 40, 48, 40)
        background = GradientDrawable().apply { setColor(0xCC333333.toInt()); cornerRadius = 20f }
        addView(ProgressBar(context))
        addView(tv)
    }
}
