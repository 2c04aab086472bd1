/*
 * Shows a positioned tip whose single tvExit action starts ChildModeSetPswActivity; nothing here
 * dismisses the popup, so it stays until closed elsewhere.
 */
package com.jalbetia.laiyiju.pop

import android.content.Context
import android.content.Intent
import com.lxj.androidktx.core.click
import com.lxj.xpopup.core.PositionPopupView
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.childmode.ChildModeSetPswActivity
import kotlinx.android.synthetic.main.popup_child_mode_tip.view.*

class ChildModeTipPopup(context: Context) : PositionPopupView(context) {
    override fun getImplLayoutId(): Int {
        return R.layout.popup_child_mode_tip
    }

    override fun onCreate() {
        super.onCreate()
        tvExit.click {
            val intent = Intent(context, ChildModeSetPswActivity::class.java).apply {
                // Required for startActivity when the context is not an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    // Returns 0 in place of the base class's maximum width.
    override fun getMaxWidth(): Int {
        return 0
    }
}
