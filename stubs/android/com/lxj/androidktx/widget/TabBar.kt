// Stand-in for AndroidKTX's TabBar (com.lxj.androidktx.widget): a row of equal tabs of text and icon, optionally tied to a ViewPager.
package com.lxj.androidktx.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.lxj.androidktx.R

class TabBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    /** [iconPosition]: 0 left, 1 top, 2 right, 3 below the text; [selectedColor] overrides the bar's selected text colour. */
    data class Tab(val text: String?, val normalIcon: Int = 0, val selectedIcon: Int = 0, val iconPosition: Int = 3, val selectedColor: Int? = null)

    private val color: Int
    private val selectedColor: Int
    private val textSize: Float
    private val iconSize: Int
    private val iconSpace: Int
    private var tabs = listOf<Tab>()
    private var onTabSelected: ((Int) -> Boolean)? = null
    private var pager: ViewPager? = null

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.TabBar)
        color = a.getColor(R.styleable.TabBar_tb_textColor, Color.parseColor("#666666"))
        selectedColor = a.getColor(R.styleable.TabBar_tb_selectedTextColor, Color.parseColor("#333333"))
        textSize = a.getDimension(R.styleable.TabBar_tb_textSize, 14 * resources.displayMetrics.scaledDensity)
        iconSize = a.getDimensionPixelSize(R.styleable.TabBar_tb_iconSize, 0)
        iconSpace = a.getDimensionPixelSize(R.styleable.TabBar_tb_iconSpace, 0)
        a.recycle()
    }

    /** Shows [tabs]; a tap asks [onTabSelected] (if any) and selects the tab unless it answers false. [selectFirst] taps the first tab now. */
    fun setTabs(tabs: List<Tab>, selectFirst: Boolean = true, onTabSelected: ((Int) -> Boolean)? = null) = apply {
        this.tabs = tabs
        this.onTabSelected = onTabSelected
        removeAllViews()
        tabs.forEachIndexed { i, t ->
            addView(TextView(context).apply {
                text = t.text
                gravity = Gravity.CENTER
                compoundDrawablePadding = iconSpace
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                setOnClickListener { tap(i) }
            }, LayoutParams(0, -1, 1f))
        }
        select(-1)
        if (selectFirst && tabs.isNotEmpty()) tap(0)
    }

    private fun tap(i: Int) {
        if (onTabSelected?.invoke(i) == false) return
        select(i)
        pager?.currentItem = i
    }

    private fun select(index: Int) {
        tabs.forEachIndexed { i, t ->
            val tv = getChildAt(i) as TextView
            val on = i == index
            tv.setTextColor(if (on) t.selectedColor ?: selectedColor else color)
            val icon = if (on) t.selectedIcon else t.normalIcon
            val d = if (icon == 0) null else ContextCompat.getDrawable(context, icon)?.apply {
                setBounds(0, 0, if (iconSize > 0) iconSize else intrinsicWidth, if (iconSize > 0) iconSize else intrinsicHeight)
            }
            val ds = arrayOfNulls<Drawable>(4).also { it[t.iconPosition.coerceIn(0, 3)] = d }
            tv.setCompoundDrawables(ds[0], ds[1], ds[2], ds[3])
        }
    }

    /** Keeps the selected tab and [pager]'s page in step. */
    fun setupWithViewPager(pager: ViewPager) {
        this.pager = pager
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = select(position)
        })
        select(pager.currentItem)
    }
}
