// Stand-in for AndroidKTX's SuperLayout (com.lxj.androidktx.widget): a row of left icon, left text over sub text, right text and right icon.
package com.lxj.androidktx.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lxj.androidktx.R

class SuperLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val leftImage = ImageView(context)
    private val leftText = TextView(context)
    private val leftSubText = TextView(context)
    private val rightText = TextView(context)
    private val rightImage = ImageView(context)

    init {
        gravity = Gravity.CENTER_VERTICAL
        val a = context.obtainStyledAttributes(attrs, R.styleable.SuperLayout)
        fun image(v: ImageView, res: Int, size: Int) {
            v.setImageResource(a.getResourceId(res, 0))
            v.visibility = if (a.hasValue(res)) VISIBLE else GONE
            val s = a.getDimensionPixelSize(size, -2)
            addView(v, LayoutParams(s, s))
        }
        fun text(v: TextView, text: Int, color: Int, defColor: String, size: Int, defSp: Float) {
            v.text = a.getString(text)
            v.setTextColor(a.getColor(color, Color.parseColor(defColor)))
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(size, defSp * resources.displayMetrics.scaledDensity))
        }
        image(leftImage, R.styleable.SuperLayout_sl_leftImage, R.styleable.SuperLayout_sl_leftImageSize)
        text(leftText, R.styleable.SuperLayout_sl_leftText, R.styleable.SuperLayout_sl_leftTextColor, "#333333", R.styleable.SuperLayout_sl_leftTextSize, 15f)
        text(leftSubText, R.styleable.SuperLayout_sl_leftSubText, R.styleable.SuperLayout_sl_leftSubTextColor, "#999999", R.styleable.SuperLayout_sl_leftSubTextSize, 12f)
        leftSubText.visibility = if (leftSubText.text.isNullOrEmpty()) GONE else VISIBLE
        text(rightText, R.styleable.SuperLayout_sl_rightText, R.styleable.SuperLayout_sl_rightTextColor, "#999999", R.styleable.SuperLayout_sl_rightTextSize, 14f)
        val pad = (8 * resources.displayMetrics.density).toInt()
        addView(LinearLayout(context).apply {
            orientation = VERTICAL
            addView(leftText)
            addView(leftSubText)
        }, LayoutParams(0, -2, 1f).apply { marginStart = pad; marginEnd = pad })
        addView(rightText)
        image(rightImage, R.styleable.SuperLayout_sl_rightImage, R.styleable.SuperLayout_sl_rightImageSize)
        (rightImage.layoutParams as LayoutParams).marginStart = pad
        a.recycle()
    }

    fun leftImageView() = leftImage
    fun leftTextView() = leftText
    fun leftSubTextView() = leftSubText
    fun rightTextView() = rightText
    fun rightImageView() = rightImage

    /** Changes only what is given. */
    fun setup(leftText: String? = null, rightText: String? = null, rightImg: Int = 0) {
        leftText?.let { this.leftText.text = it }
        rightText?.let { this.rightText.text = it }
        if (rightImg != 0) rightImage.apply { setImageResource(rightImg); visibility = VISIBLE }
    }
}
