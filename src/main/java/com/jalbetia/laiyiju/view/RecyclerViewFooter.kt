/*
 * Text view styled as a list footer, with equal padding on all sides, small text and light grey
 * color, all set once at construction.
 */
package com.jalbetia.laiyiju.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.blankj.utilcode.util.AdaptScreenUtils

class RecyclerViewFooter @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attributeSet, defStyleAttr) {
    init {
        // The 18 adapted screen units become pixels through AdaptScreenUtils, so the padding
        // scales with the screen.
        val value = AdaptScreenUtils.pt2Px(18f)
        setPadding(value,value,value,value)
        textSize = 11f
        setTextColor(Color.parseColor("#CCCCCC"))
    }
}
