/*
 * Base screen whose layout is a fixed title bar over a body container. Subclasses supply only the
 * body layout, which initView inflates into that container before wiring up the bar. The
 * status-bar spacer and the bar take their colours from two overridable hooks. setupTitleBar,
 * called by subclasses after initView, fills in the title, back icon, right text or icon, and
 * divider.
 */
package com.jalbetia.laiyiju.act

import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.BarUtils
import com.lxj.androidktx.base.AdaptActivity
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.color
import com.jalbetia.laiyiju.R

/**
 * Activity with a title bar (back, title, right text or icon) above the body of getBodyLayout().
 */
abstract class BaseTitleActivity : AdaptActivity() {
    /**
     * Lazy so the lookup runs after the layout is set; reading it before setContentView would find
     * no view and fail.
     */
    val titleView: TextView by lazy { findViewById(R.id.tbTitle) }

    abstract fun getBodyLayout(): Int

    override fun getLayoutId() = R.layout.layout_base_title

    open fun getStatusBarBg() = android.R.color.white

    open fun getTitleBarBg() = android.R.color.white

    override fun initView() {
        // Attached to tbBody with attachToRoot true, so the body's views can be found with
        // findViewById just like the bar's.
        layoutInflater.inflate(getBodyLayout(), findViewById<FrameLayout>(R.id.tbBody), true)
        // the bar is drawn under a transparent status bar, so the spacer takes its colour
        BarUtils.transparentStatusBar(this)
        findViewById<View>(R.id.tbStatusBar).apply {
            // Sized to the status bar's height so the title bar starts just below it.
            layoutParams.height = BarUtils.getStatusBarHeight()
            setBackgroundResource(getStatusBarBg())
        }
        findViewById<View>(R.id.tbBar).setBackgroundResource(getTitleBarBg())
        findViewById<View>(R.id.tbBack).click { onBackPressed() }
        // Both right-side views go to onRightClick, so a subclass handles one callback whichever
        // of them is shown.
        findViewById<View>(R.id.tbRightText).click { onRightClick() }
        findViewById<View>(R.id.tbRightIcon).click { onRightClick() }
    }

    override fun initData() {
    }

    open fun onRightClick() {
    }

    /**
     * The right text or icon shows when given and rightVisible; isDark gives a dark bar with white
     * title and back icon.
     */
    fun setupTitleBar(
        title: String,
        textColor: Int = 0,
        leftIcon: Int = 0,
        rightText: String? = null,
        rightImg: Int = 0,
        isDark: Boolean = false,
        showLine: Boolean = true,
        rightVisible: Boolean = true
    ) {
        if (isDark) {
            findViewById<View>(R.id.tbStatusBar).setBackgroundColor(Color.parseColor("#222222"))
            findViewById<View>(R.id.tbBar).setBackgroundColor(Color.parseColor("#222222"))
        }
        titleView.text = title
        // A zero textColor means unset. For example, setupTitleBar("设置") gives the first_text
        // colour, and adding isDark = true gives white.
        titleView.setTextColor(if (textColor != 0) textColor else if (isDark) Color.WHITE else color(R.color.first_text))
        findViewById<ImageView>(R.id.tbBack).setImageResource(
            if (leftIcon != 0) leftIcon else if (isDark) R.mipmap.ic_back_white else R.mipmap.ic_back
        )
        findViewById<TextView>(R.id.tbRightText).apply {
            text = rightText
            visibility = if (rightVisible && rightText != null) View.VISIBLE else View.GONE
        }
        findViewById<ImageView>(R.id.tbRightIcon).apply {
            // When rightImg is 0 the layout's image is kept, and the view is hidden anyway.
            if (rightImg != 0) setImageResource(rightImg)
            visibility = if (rightVisible && rightImg != 0) View.VISIBLE else View.GONE
        }
        findViewById<View>(R.id.tbLine).visibility = if (showLine) View.VISIBLE else View.GONE
    }
}
