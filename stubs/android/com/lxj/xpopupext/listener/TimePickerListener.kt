// Stand-in for XPopupExt's TimePickerListener (com.lxj.xpopupext.listener).
package com.lxj.xpopupext.listener

import android.view.View
import java.util.Date

interface TimePickerListener {
    fun onTimeChanged(date: Date?)
    fun onTimeConfirm(date: Date, view: View?)
}
