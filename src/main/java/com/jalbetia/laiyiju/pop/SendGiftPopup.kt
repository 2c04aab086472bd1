/*
 * Lets the user send a gift to another user from a bottom sheet. onCreate titles it with the
 * recipient's display name and gives the GiftView the target id, a fixed target type and the
 * recipient's uid as text. The sheet closes when the GiftView reports success.
 */
package com.jalbetia.laiyiju.pop

import android.content.Context
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.xpopup.core.BottomPopupView
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.view.GiftView
import com.jalbetia.laiyiju.vm.SimpleUserInfo

class SendGiftPopup(context: Context, var user: SimpleUserInfo, var targetId: Int): BottomPopupView(context) {
    override fun getImplLayoutId(): Int {
        return R.layout.popup_send_gift
    }

    override fun onCreate() {
        super.onCreate()
        findViewById<ShapeTextView>(R.id.tvGiftTo).text = "给 ${user.getDisplayName()} 打赏个礼物"
        findViewById<GiftView>(R.id.giftView).targetId = targetId
        findViewById<GiftView>(R.id.giftView).targetType = 0
        findViewById<GiftView>(R.id.giftView).targetUid = user.uid.toString()
        findViewById<GiftView>(R.id.giftView).onSuccess = {
            dismiss()
        }
    }
}
