/*
 * Shows a centered tip with two actions: tvOpen starts ChildModeSetPswActivity and leaves the
 * popup open, while tvConfirm only dismisses it.
 */
package com.jalbetia.laiyiju.pop

import android.content.Context
import android.content.Intent
import com.lxj.androidktx.core.click
import com.lxj.xpopup.core.CenterPopupView
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.childmode.ChildModeSetPswActivity
import kotlinx.android.synthetic.main.popup_child_mode_home_tip.view.*

class ChildModeHomeTipPopup(context: Context) : CenterPopupView(context) {
    override fun getImplLayoutId(): Int {
        return R.layout.popup_child_mode_home_tip
    }

    override fun onCreate() {
        super.onCreate()
        tvOpen.click {
            val intent = Intent(context, ChildModeSetPswActivity::class.java).apply {
                // NEW_TASK lets startActivity work when the popup's context is not an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
        tvConfirm.click {
            dismiss()
        }

    }

    // Returns 0 in place of the base class's maximum width.
    override fun getMaxWidth(): Int {
        return 0
    }
}
