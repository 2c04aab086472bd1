/*
 * Vertical side bar that draws "A" to "Z" and "#" in equal-height cells, with the touched letter
 * in the primary colour. Each touch position maps to a cell index, and the listener hears each new
 * letter once. Lifting or cancelling clears the highlight.
 */
package com.jalbetia.laiyiju.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.lxj.androidktx.core.color
import com.jalbetia.laiyiju.R

/**
 * A-Z side bar (plus "#") that reports the letter under the finger.
 */
class IndexBar @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attributeSet, defStyleAttr) {

    fun interface OnIndexChangedListener {
        fun onIndexChanged(letter: String)
    }

    private val letters = ('A'..'Z').map { it.toString() } + "#"
    private var listener: OnIndexChangedListener? = null
    private var current = -1
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    fun setOnIndexChangedListener(listener: OnIndexChangedListener) {
        this.listener = listener
    }

    override fun onDraw(canvas: Canvas) {
        // There are 27 cells. A 540 px tall bar gives 20 px per cell, and the text is 15 px unless
        // the bar is narrower than about 19 px.
        val cell = height.toFloat() / letters.size
        paint.textSize = minOf(cell * 0.75f, width * 0.8f)
        letters.forEachIndexed { i, s ->
            paint.color = if (i == current) color(R.color.colorPrimary) else Color.parseColor("#666666")
            // ascent is negative, so subtracting half of descent plus ascent moves the baseline
            // down and centres the glyphs in the cell.
            canvas.drawText(s, width / 2f, cell * i + cell / 2 - (paint.descent() + paint.ascent()) / 2, paint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // y at half the height gives 13.5, which truncates to 13 ("N"). A finger above or
                // below the bar is clamped to "A" or "#".
                val i = (event.y / height * letters.size).toInt().coerceIn(0, letters.size - 1)
                // report only when the finger enters another letter
                if (i != current) {
                    current = i
                    listener?.onIndexChanged(letters[i])
                    invalidate()
                }
            }
            else -> {
                // Clears the highlight without calling the listener.
                current = -1
                invalidate()
            }
        }
        // Consuming ACTION_DOWN is what keeps the gesture's move events coming to this view.
        return true
    }
}
