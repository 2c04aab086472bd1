// Stand-in for NineGridImageView (com.jaeger.ninegridimageview): up to nine images in a square grid with a gap.
package com.jaeger.ninegridimageview

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView

/**
 * This stub reads no XML attributes and always caps the images at nine, unlike the library, which
 * reads its gap and maximum image count from attributes such as imgGap and maxSize.
 */
open class NineGridImageView<T> @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewGroup(context, attrs) {
    var gap = 0
    /** Loads one item into its ImageView. */
    var loader: ((ImageView, T) -> Unit)? = null
    private var cols = 1

    fun setImagesData(list: List<T>?) {
        val items = list.orEmpty().take(9)
        removeAllViews()
        cols = when { items.size <= 1 -> 1; items.size <= 4 -> 2; else -> 3 }
        items.forEach { t -> addView(ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP; loader?.invoke(this, t) }) }
        requestLayout()
    }

    private fun cell(w: Int) = ((w - paddingLeft - paddingRight - gap * (cols - 1)) / cols).coerceAtLeast(0)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val c = cell(w)
        val rows = (childCount + cols - 1) / cols
        for (i in 0 until childCount) getChildAt(i).measure(MeasureSpec.makeMeasureSpec(c, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(c, MeasureSpec.EXACTLY))
        setMeasuredDimension(w, if (rows == 0) 0 else paddingTop + paddingBottom + rows * c + (rows - 1) * gap)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val c = cell(r - l)
        for (i in 0 until childCount) {
            val x = paddingLeft + (i % cols) * (c + gap)
            val y = paddingTop + (i / cols) * (c + gap)
            getChildAt(i).layout(x, y, x + c, y + c)
        }
    }
}
