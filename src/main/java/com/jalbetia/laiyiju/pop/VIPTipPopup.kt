/*
 * Shows a centered VIP tip dialog with no actions of its own. Tapping either the tip image or the
 * close icon just dismisses it.
 */
package com.jalbetia.laiyiju.pop

import android.content.Context
import android.widget.ImageView
import com.lxj.androidktx.core.click
import com.lxj.xpopup.core.CenterPopupView
import com.jalbetia.laiyiju.R

class VIPTipPopup(context: Context) :
    CenterPopupView(context) {
    override fun getImplLayoutId(): Int {
        return R.layout.popup_vip_tip
    }

    override fun getMaxWidth(): Int {
        return 0
    }

    override fun onCreate() {
        super.onCreate()
        findViewById<ImageView>(R.id.ivTip).click {
            dismiss()
        }
        findViewById<ImageView>(R.id.ivClose).click {
            dismiss()
        }

    }

}
