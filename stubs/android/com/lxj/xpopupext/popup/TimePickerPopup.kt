// Stand-in for XPopupExt's TimePickerPopup (com.lxj.xpopupext.popup): a bottom popup with year/month/day pickers and a confirm button.
package com.lxj.xpopupext.popup

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import com.lxj.xpopup.core.BottomPopupView
import com.lxj.xpopupext.listener.TimePickerListener
import java.util.Calendar

class TimePickerPopup(context: Context) : BottomPopupView(context) {
    enum class Mode { Y, YMD }

    private var mode = Mode.YMD
    private var date = Calendar.getInstance()
    private var startYear = 1900
    private var endYear = 2100
    private var listener: TimePickerListener? = null
    private val year = NumberPicker(context)
    private val month = NumberPicker(context)
    private val day = NumberPicker(context)

    fun setDefaultDate(c: Calendar) = apply { date = c.clone() as Calendar }
    fun setMode(m: Mode) = apply { mode = m }
    fun setYearRange(start: Int, end: Int) = apply { startYear = start; endYear = end }
    fun setTimePickerListener(l: TimePickerListener) = apply { listener = l }

    private fun chosen() = Calendar.getInstance().apply { clear(); set(year.value, month.value - 1, 1) }
        .apply { set(Calendar.DAY_OF_MONTH, day.value.coerceAtMost(getActualMaximum(Calendar.DAY_OF_MONTH))) }

    private fun update() {
        day.maxValue = Calendar.getInstance().apply { clear(); set(year.value, month.value - 1, 1) }.getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    override fun implView() = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.WHITE)
        val confirm = TextView(context).apply {
            text = "确定"
            setTextColor(Color.BLUE)
            setPadding(40, 30, 40, 30)
            setOnClickListener { listener?.onTimeConfirm(chosen().time, it); dismiss() }
        }
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(TextView(context).apply { text = "取消"; setPadding(40, 30, 40, 30); setOnClickListener { dismiss() } })
            addView(TextView(context), LinearLayout.LayoutParams(0, 0, 1f))
            addView(confirm)
        })
        val row = LinearLayout(context).apply { gravity = Gravity.CENTER }
        year.minValue = startYear
        year.maxValue = endYear
        year.value = date.get(Calendar.YEAR).coerceIn(startYear, endYear)
        month.minValue = 1
        month.maxValue = 12
        month.value = date.get(Calendar.MONTH) + 1
        day.minValue = 1
        update()
        day.value = date.get(Calendar.DAY_OF_MONTH)
        for (p in listOf(year, month, day).take(if (mode == Mode.Y) 1 else 3)) {
            p.wrapSelectorWheel = false
            p.setOnValueChangedListener { _, _, _ -> update(); listener?.onTimeChanged(chosen().time) }
            row.addView(p, LinearLayout.LayoutParams(0, -2, 1f))
        }
        addView(row)
    }
}
