/*
 * A ShapeTextView drawn in the level.ttf asset font, set once in init; all other behaviour comes
 * from ShapeTextView.
 */
package com.jalbetia.laiyiju.view

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import com.lxj.androidktx.widget.ShapeTextView

class LevelTextView @JvmOverloads constructor(
    context: Context ,
    attributeSet: AttributeSet? = null ,
    defStyleAttr: Int = 0
) : ShapeTextView(context , attributeSet , defStyleAttr) {

    init {
        typeface = Typeface.createFromAsset(context.assets , "level.ttf")
    }
}
