/*
 * Shows a gift that arrived in a chat message in a centered popup and lets the recipient claim it
 * through the activity-scoped GiftVM. The button label is chosen from status and isSelf. A tap
 * sends receiveInIm only when the viewer is not the sender and a claim id exists. Success comes
 * back through the receiveResult observer, which runs onReceive, shows a toast and closes the
 * popup. Dismissing clears that result.
 */
package com.jalbetia.laiyiju.pop

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import com.blankj.utilcode.util.ToastUtils
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.load
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.xpopup.core.CenterPopupView
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.vm.GiftVM
import com.jalbetia.laiyiju.vm.custommsg.ImGiftData

class ReceiveGiftPopup(
    context: Context,
    var claimId: String,
    var isSelf: Boolean,
    var status: String,
    var giftData: ImGiftData,
    var avatar: String,
    var name: String,
    var onReceive: () -> Unit
) : CenterPopupView(context) {
    val giftVM by lazy { (context as FragmentActivity).getVM(GiftVM::class.java) }
    override fun getImplLayoutId(): Int {
        return R.layout.popup_receive_gift
    }

    override fun onCreate() {
        super.onCreate()
        findViewById<ImageView>(R.id.ivClose).click { dismiss() }
        findViewById<ImageView>(R.id.ivAvatar).load(avatar, R.mipmap.def_avatar, isCircle = true)
        findViewById<TextView>(R.id.tvName).text = "$name 送出一个"
        findViewById<ImageView>(R.id.ivGift).load(giftData.giftImage)
        // Any non-empty status marks the gift as already claimed. With an empty status, the sender
        // sees a not-yet-claimed label and everyone else sees the claim prompt.
        if (status.isNotEmpty()) {
            findViewById<ShapeTextView>(R.id.btnReceive).text = "已领取"
        } else {
            findViewById<ShapeTextView>(R.id.btnReceive).text = if (isSelf) "暂未领取" else "领取礼物"
        }
        findViewById<ShapeTextView>(R.id.btnReceive).click {
            // The sender cannot claim their own gift, and an empty claimId sends no request.
            if (isSelf.not() && claimId.isNotEmpty())
                giftVM.receiveInIm(claimId)
        }
        // Every value posted to receiveResult from now on is handled as a successful claim; the
        // one an earlier popup's claim left is skipped.
        giftVM.receiveResult.observe(context as FragmentActivity, Observer {
            onReceive.invoke()
            ToastUtils.showShort("领取成功")
            dismiss()
        }, false)
    }

    override fun onDismiss() {
        super.onDismiss()
        // Drops this popup's observer and the claim's state from the activity-scoped result.
        giftVM.receiveResult.clearState(context as FragmentActivity)
    }
}
