/*
 * Hosts a RechargeView in a bottom popup, passing it the recharge type, which defaults to "gold".
 * The popup closes when the view reports a successful recharge or when the close icon is tapped.
 */
package com.jalbetia.laiyiju.pop

import android.content.Context
import android.widget.ImageView
import com.lxj.androidktx.core.click
import com.lxj.xpopup.core.BottomPopupView
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.view.RechargeView

class RechargePopup(context: Context, var type: String = "gold") : BottomPopupView(context) {

    override fun getImplLayoutId(): Int {
        return R.layout.popup_recharge
    }

    override fun onCreate() {
        super.onCreate()
        findViewById<ImageView>(R.id.ivClose).click {
            dismiss()
        }
        findViewById<RechargeView>(R.id.rechargeView).type = type
        findViewById<RechargeView>(R.id.rechargeView).onSuccess = { dismiss() }
    }
}
