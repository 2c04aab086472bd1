/*
 * A ShapeTextView that starts in the likefont.ttf asset font and can switch between a number style
 * and a label style.
 */
package com.jalbetia.laiyiju.view

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import com.lxj.androidktx.core.color
import com.lxj.androidktx.widget.ShapeTextView
import com.jalbetia.laiyiju.R

class LikeTextView @JvmOverloads constructor(
    context: Context ,
    attributeSet: AttributeSet? = null ,
    defStyleAttr: Int = 0
) : ShapeTextView(context , attributeSet , defStyleAttr) {

    init {
        typeface = Typeface.createFromAsset(context.assets , "likefont.ttf")
    }

    /**
     * Both branches replace the asset font for good: true gives 14sp bold in first_text colour,
     * and false gives 11sp default in #666666.
     */
    fun setNumMode(isNum:Boolean){
        if(isNum){
            textSize = 14f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(color(R.color.first_text))
        }else{
            textSize = 11f
            typeface = Typeface.DEFAULT
            setTextColor(Color.parseColor("#666666"))
        }
    }
}
