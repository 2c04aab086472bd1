/*
 * Enforces a two-hour usage limit. The check method polls every 10 s on the main-thread handler.
 * Once the limit has passed while the app is in the foreground, it shows a blocking popup and
 * stops polling.
 */
package com.jalbetia.laiyiju.vm

import android.os.Handler
import android.os.Looper
import com.blankj.utilcode.util.ActivityUtils
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.interfaces.SimpleCallback
import com.jalbetia.laiyiju.pop.ChildModeBlockPopup

object ChildModeVM {
     /**
      * 2 × 60 × 60 × 1000 = 7,200,000 ms.
      */
     val TwoHour = 2 * 60 * 60 * 1000
    var start = false
    var popup: BasePopupView? = null
    var startTime = 0L
    val handler = Handler(Looper.getMainLooper())
    fun startMonitor() {
        // A second call while running is ignored, so it neither resets startTime nor starts a
        // second check loop.
        if(start) return
        start = true
        startTime = System.currentTimeMillis()

        check()
    }

    // Blocks the app with a popup once two hours have passed since startMonitor and the app is in the foreground, otherwise re-checks every 10 s
    fun check() {

        val duration = System.currentTimeMillis() - startTime
        if(AppVM.isForeground.value == true && duration > TwoHour) {
            val act = ActivityUtils.getTopActivity()?:return
            popup = XPopup.Builder(act).dismissOnTouchOutside(false).setPopupCallback(object : SimpleCallback() {
                override fun onBackPressed(popupView: BasePopupView): Boolean {
                    // Returning true consumes the back press, so back cannot close the popup.
                    return true
                }

            }).asCustom(ChildModeBlockPopup(act)).show()
            // Drops the pending checks, which ends the loop until stopMonitor or restart.
            handler.removeCallbacksAndMessages(null)

        }else {
            handler.postDelayed({
                check()
            }, 10000)
        }
    }


    fun stopMonitor() {
        handler.removeCallbacksAndMessages(null)
        popup?.dismiss()
        start = false
        startTime = 0
    }

    fun restart() {
        stopMonitor()
        startMonitor()
    }

}
