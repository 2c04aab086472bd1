/*
 * Shows a centered dialog that unbinds a payment account after SMS verification. The send button
 * requests a code for the logged-in phone number through UserVM. Submit sends "wx" to the
 * third-party unbind and every other type to WalletVM.unbindAccount. One shared loading popup
 * observes all three results, and either unbind success dismisses the dialog. Closing it clears
 * those result states.
 */
package com.jalbetia.laiyiju.pop

import android.annotation.SuppressLint
import android.content.Context
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.blankj.utilcode.util.ToastUtils
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.androidktx.widget.VerifyView
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.impl.LoadingPopupView
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.vm.AppVM
import com.jalbetia.laiyiju.vm.UserVM
import com.jalbetia.laiyiju.vm.WalletVM

class UnbindPayPopup(context: Context, var account: String, var act: FragmentActivity, var type : String) :
    CenterPopupView(context) {

    /**
     * Both ViewModels are resolved lazily from act on first use, which happens in onCreate when
     * the observers are registered.
     */
    val walletVM: WalletVM by lazy { act.getVM(WalletVM::class.java) }
    val userVM: UserVM by lazy { act.getVM(UserVM::class.java) }
    /**
     * A single loading popup serves every request. Its title is set before each call, and it is
     * the receiver for all three observeState registrations.
     */
    val loadingPopupView : LoadingPopupView by lazy { XPopup.Builder(context).dismissOnTouchOutside(false).asLoading() }
    override fun getImplLayoutId(): Int {
        return R.layout.popup_unbind_pay
    }

    override fun getMaxWidth(): Int {
        return 0
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate() {
        super.onCreate()
        findViewById<ImageView>(R.id.close).click {
            dismiss()
        }
        // Only "wx" gets the first label; any other type falls through to the second.
        val typeText = if (type == "wx") "微信" else "支付宝"
        findViewById<TextView>(R.id.tvTitle).text = "解绑$typeText"
        findViewById<ShapeTextView>(R.id.tvPhone).text = "手机号：${AppVM.userData.value?.sPhone}"
        findViewById<VerifyView>(R.id.btnSend).click {
            loadingPopupView.setTitle("正在发送")
            // The countdown is not started here. It starts only when sendSmsCodeResult reports
            // success.
            userVM.sendSmsCode(AppVM.userData.value?.sPhone.toString(), "2")
        }
        findViewById<ShapeTextView>(R.id.btnSubmit).click {
            val code = findViewById<EditText>(R.id.etCode).text.toString()
            // Only an empty code is rejected locally; length and format are not checked.
            if(code.isEmpty()){
                ToastUtils.showShort("验证码不能为空")
                return@click
            }
            loadingPopupView.setTitle("正在解绑")
            // The "wx" path ignores account, while other types pass account, type and code to the
            // wallet unbind.
            if(type == "wx") {
                userVM.unbindThirdPlatform(code,"wx")
            }else{
                walletVM.unbindAccount(account, type, code)
            }
        }

        // Starting the VerifyView countdown on success keeps a failed send from locking the
        // button.
        loadingPopupView.observeState(act, userVM.sendSmsCodeResult, onSuccess = {
            findViewById<VerifyView>(R.id.btnSend).start()
        })
        loadingPopupView.observeState(act, walletVM.unbindResult, onSuccess = {
            ToastUtils.showShort("解绑成功")
            dismiss()
        })

        // Both unbind paths end the same way, with a toast and a dismiss.
        loadingPopupView.observeState(act, userVM.unbindThirdResult, onSuccess = {
            ToastUtils.showShort("解绑成功")
            dismiss()
        })
    }

    override fun onDismiss() {
        super.onDismiss()
        // The casts require the popup to be built with a FragmentActivity context; any other
        // context throws ClassCastException here.
        userVM.sendSmsCodeResult.clearState(context as FragmentActivity)
        walletVM.unbindResult.clearState(context as FragmentActivity)
        userVM.unbindThirdResult.clearState(context as FragmentActivity)
    }
}
