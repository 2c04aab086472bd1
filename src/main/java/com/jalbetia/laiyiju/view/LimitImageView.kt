package com.jalbetia.laiyiju.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.blankj.utilcode.util.AdaptScreenUtils

/**
 * Image view sized from the image's own size, scaled down so its longer side is at most maxSize,
 * keeping the aspect ratio.
 */
class LimitImageView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attributeSet, defStyleAttr) {
    private val maxSize = AdaptScreenUtils.pt2Px(150f)
    private var imageW = 0
    private var imageH = 0

    fun setImageSize(w: Int, h: Int) {
        imageW = w
        imageH = h
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // an unknown size measures as usual
        if (imageW <= 0 || imageH <= 0) return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val scale = minOf(1f, maxSize.toFloat() / maxOf(imageW, imageH))
        setMeasuredDimension((imageW * scale).toInt(), (imageH * scale).toInt())
    }
}
