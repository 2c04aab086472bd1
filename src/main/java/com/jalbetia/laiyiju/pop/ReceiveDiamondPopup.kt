/*
 * Shows a received diamond gift in a centered popup with the sender's avatar, name and amount, and
 * lets the user claim it through the activity-scoped RedPkgVM. Tapping the claim button calls
 * receive with the claim id. The StateLayout watches receiveResult: on success it runs onReceive,
 * shows a toast and closes, and on error it toasts the result's message. Dismissing clears
 * receiveResult's state.
 */
package com.jalbetia.laiyiju.pop

import android.annotation.SuppressLint
import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.blankj.utilcode.util.ToastUtils
import com.lxj.androidktx.core.appendSizeSpan
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.observeState
import com.lxj.statelayout.StateLayout
import com.lxj.xpopup.core.CenterPopupView
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.vm.RedPkgVM
import com.jalbetia.laiyiju.vm.custommsg.ImDiamondData

class ReceiveDiamondPopup(
    context: Context,
    var diamondData: ImDiamondData,
    var isSelf: Boolean,
    var status: String,
    var onReceive: () -> Unit
) : CenterPopupView(context) {
    /**
     * The popup's context must be a FragmentActivity, or this cast throws. Because the view model
     * is activity-scoped, every popup shown in the same activity shares one receiveResult.
     */
    val redPkgVM: RedPkgVM by lazy { (context as FragmentActivity).getVM(RedPkgVM::class.java) }
    override fun getImplLayoutId(): Int {
        return R.layout.popup_receive_diamond
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate() {
        super.onCreate()
        findViewById<ImageView>(R.id.ivAvatar).load(diamondData.senderAvatar, isCircle = true)
        findViewById<TextView>(R.id.tvName).text = diamondData.senderName
        findViewById<TextView>(R.id.tvCount).text = diamondData.getDisplayAmount().toString()
        // The unit text is appended to the amount at a quarter of the base size, so the number and
        // its unit share one TextView.
        findViewById<TextView>(R.id.tvCount).appendSizeSpan("钻石",0.25f)

        findViewById<TextView>(R.id.btnReceive).click {
            redPkgVM.receive(diamondData.claimId)
        }

        findViewById<ImageView>(R.id.ivClose).click {
            dismiss()
        }


        findViewById<StateLayout>(R.id.slReceive).observeState(context as FragmentActivity, redPkgVM.receiveResult, onSuccess = {
            onReceive.invoke()
            ToastUtils.showShort("领取成功")
            dismiss()
        },onError={
            ToastUtils.showShort(redPkgVM.receiveResult.errMsg)
        })
    }

    override fun onDismiss() {
        super.onDismiss()
        redPkgVM.receiveResult.clearState(context as FragmentActivity)
    }
}
