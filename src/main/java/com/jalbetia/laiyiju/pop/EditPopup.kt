/*
 * Centered input dialog with a title, an edit field, a clear icon and cancel/confirm buttons.
 * onCreate sets up the field from the constructor options, fills in the default text, and wires
 * the listeners. Confirm passes the current text to onConfirm, and the popup closes only when
 * onConfirm returns true. This lets the caller reject the input and keep the dialog open.
 */
package com.jalbetia.laiyiju.pop

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.hidePassword
import com.lxj.androidktx.core.visible
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.xpopup.core.CenterPopupView
import com.jalbetia.laiyiju.R

/**
 * Description: 带标题的输入框
 */
class EditPopup(
    context: Context,
    var title: String = "", var hint: String = "输入内容", var maxLength: Int = 100,
    var defContent: String = "",
    var cancelText: String = "取消",
    var isPassword:Boolean=false,
    var isNumber:Boolean=false,
    var showCancel: Boolean = true, var confirmText: String = "确定",
    var onConfirm: (String) -> Boolean
) : CenterPopupView(context) {

    override fun getImplLayoutId(): Int {
        return R.layout.popup_edit
    }

    override fun onCreate() {
        super.onCreate()
        findViewById<EditText>(R.id.content).apply {
            // This replaces any filters from the layout. It is set before the default text is
            // filled in, so a defContent longer than maxLength is cut to maxLength characters.
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
            hint = this@EditPopup.hint
            // TYPE_CLASS_NUMBER with no flags allows plain digits only, with no sign or decimal
            // point.
            if(isNumber) inputType=InputType.TYPE_CLASS_NUMBER
            if(isPassword) hidePassword()

        }
        findViewById<TextView>(R.id.tvTitle).text = title
        if (defContent.length > 0) {
            findViewById<EditText>(R.id.content).setText(defContent)
            // This puts the cursor after the filled-in text.
            findViewById<EditText>(R.id.content).setSelection(findViewById<EditText>(R.id.content).length())
        }

        findViewById<ImageView>(R.id.ivClear).click {
            findViewById<EditText>(R.id.content).setText("")
        }

        // The watcher is added after the prefill, so it reacts only to later edits. When the popup
        // opens, the clear icon's visibility comes from the layout.
        findViewById<EditText>(R.id.content).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (s == null || s.isEmpty()) {
                    findViewById<ImageView>(R.id.ivClear).gone()
                } else {
                    findViewById<ImageView>(R.id.ivClear).visible()
                }
            }

        })
        // Only visibility changes; the label and click handler below are still set.
        if (!showCancel) {
            findViewById<ShapeTextView>(R.id.cancel).gone()
        }
        findViewById<ShapeTextView>(R.id.cancel).text = cancelText
        findViewById<ShapeTextView>(R.id.confirm).text = confirmText
        findViewById<ShapeTextView>(R.id.cancel).click {
            dismiss()
        }
        findViewById<ShapeTextView>(R.id.confirm).click {
            // The text is read when confirm is clicked.
            var text = findViewById<EditText>(R.id.content).text.toString()
            // A false result leaves the dialog open with the text as entered.
            if (onConfirm(text)) {
                dismiss()
            }
        }
    }
}
