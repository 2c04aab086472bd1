// Stand-in for AndroidKTX's shape widgets (com.lxj.androidktx.widget): views drawn on a GradientDrawable of fill, border, corner and bottom line.
package com.lxj.androidktx.widget

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import com.lxj.androidktx.R
import com.lxj.androidktx.core.dp2px

/** The background of [v]; set once an sv_ attribute or a setter gives it a value. */
internal class Shape(private val v: View, attrs: AttributeSet?) {
    private var corner = 0f
    var solid = 0
        set(c) { field = c; update() }
    var stroke = 0
        set(c) { field = c; update() }
    var strokeWidth = 0
        set(w) { field = w; update() }
    var lineSize = 0
        set(s) { field = s; update() }
    var lineColor = 0
        set(c) { field = c; update() }

    init {
        val a = v.context.obtainStyledAttributes(attrs, R.styleable.ShapeView)
        corner = a.getDimension(R.styleable.ShapeView_sv_corner, 0f)
        if (a.indexCount > 0) {
            lineColor = a.getColor(R.styleable.ShapeView_sv_bottomLineColor, 0)
            lineSize = a.getDimensionPixelSize(R.styleable.ShapeView_sv_lineSize, 0)
            strokeWidth = a.getDimensionPixelSize(R.styleable.ShapeView_sv_strokeWidth, 0)
            stroke = a.getColor(R.styleable.ShapeView_sv_stroke, 0)
            solid = a.getColor(R.styleable.ShapeView_sv_solid, 0)
        }
        a.recycle()
    }

    private fun update() {
        val w = if (strokeWidth > 0) strokeWidth else if (stroke != 0) v.context.dp2px(1f) else 0
        val g = GradientDrawable().apply {
            setColor(solid)
            cornerRadius = corner
            if (w > 0) setStroke(w, stroke)
        }
        v.background = if (lineSize <= 0) g else LayerDrawable(arrayOf(g, ColorDrawable(lineColor))).apply {
            setLayerGravity(1, Gravity.BOTTOM)
            setLayerHeight(1, lineSize)
        }
    }
}

open class ShapeTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AppCompatTextView(context, attrs, defStyleAttr) {
    private val shape = Shape(this, attrs)
    var mSolid
        get() = shape.solid
        set(c) { shape.solid = c }
    var mStroke
        get() = shape.stroke
        set(c) { shape.stroke = c }
    var mStrokeWidth
        get() = shape.strokeWidth
        set(w) { shape.strokeWidth = w }
}

open class ShapeEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.editTextStyle) :
    AppCompatEditText(context, attrs, defStyleAttr) {
    private val shape = Shape(this, attrs)
    var mStroke
        get() = shape.stroke
        set(c) { shape.stroke = c }
}

open class ShapeLinearLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val shape = Shape(this, attrs)
    fun setSolid(c: Int) { shape.solid = c }
    fun setStroke(c: Int) { shape.stroke = c }
    fun setLineSize(s: Int) { shape.lineSize = s }
    fun setBottomLineColor(c: Int) { shape.lineColor = c }
}

open class ShapeFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val shape = Shape(this, attrs)
    fun setSolid(c: Int) { shape.solid = c }
    fun setStroke(c: Int) { shape.stroke = c }
}
