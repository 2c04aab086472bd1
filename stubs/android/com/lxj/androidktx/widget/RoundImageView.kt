// Stand-in for AndroidKTX's RoundImageView (com.lxj.androidktx.widget): an ImageView clipped to rounded corners.
package com.lxj.androidktx.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.lxj.androidktx.R

class RoundImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    var cornerRadius = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView).run {
        getDimensionPixelSize(R.styleable.RoundImageView_riv_cornerRadius, 0).also { recycle() }
    }
        set(r) { field = r; invalidate() }
    private val path = Path()

    override fun onDraw(canvas: Canvas) {
        path.reset()
        path.addRoundRect(0f, 0f, width.toFloat(), height.toFloat(), cornerRadius.toFloat(), cornerRadius.toFloat(), Path.Direction.CW)
        canvas.save()
        canvas.clipPath(path)
        super.onDraw(canvas)
        canvas.restore()
    }
}
