// Stand-in for AndroidKTX's EditLayout (com.lxj.androidktx.widget): an EditText with an optional left icon and clear button.
package com.lxj.androidktx.widget

import android.content.Context
import android.text.InputFilter
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.widget.doAfterTextChanged
import com.lxj.androidktx.R

class EditLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    val editText = EditText(context)
    private val clear = ImageView(context)

    init {
        gravity = Gravity.CENTER_VERTICAL
        val a = context.obtainStyledAttributes(attrs, R.styleable.EditLayout)
        if (a.hasValue(R.styleable.EditLayout_el_leftIcon)) {
            val s = a.getDimensionPixelSize(R.styleable.EditLayout_el_leftIconSize, -2)
            addView(ImageView(context).apply { setImageResource(a.getResourceId(R.styleable.EditLayout_el_leftIcon, 0)) }, LayoutParams(s, s))
        }
        editText.apply {
            background = null
            isSingleLine = true
            hint = a.getString(R.styleable.EditLayout_el_hint)
            if (a.hasValue(R.styleable.EditLayout_el_hintColor)) setHintTextColor(a.getColor(R.styleable.EditLayout_el_hintColor, 0))
            if (a.hasValue(R.styleable.EditLayout_el_textColor)) setTextColor(a.getColor(R.styleable.EditLayout_el_textColor, 0))
            if (a.hasValue(R.styleable.EditLayout_el_textSize)) setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(R.styleable.EditLayout_el_textSize, 0f))
            if (a.hasValue(R.styleable.EditLayout_el_inputType)) inputType = a.getInt(R.styleable.EditLayout_el_inputType, 1)
            if (a.hasValue(R.styleable.EditLayout_el_maxLength)) filters = arrayOf(InputFilter.LengthFilter(a.getInt(R.styleable.EditLayout_el_maxLength, 0)))
        }
        addView(editText, LayoutParams(0, -2, 1f))
        if (a.getBoolean(R.styleable.EditLayout_el_showClear, false)) {
            clear.setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
            clear.visibility = GONE
            clear.setOnClickListener { editText.setText("") }
            editText.doAfterTextChanged { clear.visibility = if (it.isNullOrEmpty() || !editText.isEnabled) GONE else VISIBLE }
            addView(clear)
        }
        a.recycle()
    }

    /** Text can be read but not changed. */
    fun setReadMode() {
        editText.isEnabled = false
        clear.visibility = GONE
    }
}
