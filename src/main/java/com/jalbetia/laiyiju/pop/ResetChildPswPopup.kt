/*
 * Resets the child-mode password in a centered dialog after SMS verification of the phone in
 * AppVM.userData. The send button requests a code. The next button checks the inputs and submits
 * the new password with the code. Both requests report through results on a UserVM taken from the
 * activity. One loading popup observes both results, so its title is changed just before each
 * request.
 */
package com.jalbetia.laiyiju.pop

import android.content.Context
import android.widget.EditText
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import com.blankj.utilcode.util.ToastUtils
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.androidktx.widget.VerifyView
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.CenterPopupView
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.vm.AppVM
import com.jalbetia.laiyiju.vm.UserVM

class ResetChildPswPopup(
    context: Context,
    var act: FragmentActivity,
    var onReset:(()->Unit)? = null,
) : CenterPopupView(context) {

    val userVM by lazy {
        act.getVM(UserVM::class.java)
    }

    /**
     * Lazy and shared by both requests; only its title differs between them.
     */
    val loadingPopupView by lazy {
        XPopup.Builder(act).asLoading("正在重置")
    }

    override fun getImplLayoutId(): Int {
        return R.layout.popup_reset_child_psw
    }

    override fun getMaxWidth(): Int {
        return 0
    }

    override fun onCreate() {
        super.onCreate()
        findViewById<ImageView>(R.id.close).click {
            dismiss()
        }
        findViewById<ShapeTextView>(R.id.tvPhone).text = "手机号：${AppVM.userData.value?.sPhone}"
        findViewById<VerifyView>(R.id.btnSend).click {
            loadingPopupView.setTitle("正在发送")
            // With no user data, the code is requested for an empty phone string.
            userVM.sendSmsCode(AppVM.userData.value?.sPhone ?: "","3")
        }
        findViewById<ShapeTextView>(R.id.btnNext).click {
            // Checks run in order and stop at the first failure, so an empty code with mismatched
            // passwords shows only the empty-code toast.
            val code = findViewById<EditText>(R.id.etCode).text.toString()
            val psw = findViewById<EditText>(R.id.etNewPsw).text.toString()
            val psw2 = findViewById<EditText>(R.id.etConfirmPsw).text.toString()
            if (code.isEmpty()){
                ToastUtils.showShort("验证码不能为空")
                return@click
            }
            if (psw.isEmpty()){
                ToastUtils.showShort("密码不能为空")
                return@click
            }
            // Compared exactly as typed, with no trimming.
            if (psw != psw2){
                ToastUtils.showShort("两次密码输入不一致")
                return@click
            }
            loadingPopupView.setTitle("正在提交")
            userVM.resetChildModePsw(psw,code)
        }
        // The countdown on the send button starts only after the send succeeds, not on tap.
        loadingPopupView.observeState(act,userVM.sendSmsCodeResult,onSuccess = {
            ToastUtils.showShort("短信已发送")
            findViewById<VerifyView>(R.id.btnSend).start()
        })
        // The popup is dismissed before onReset runs, so the caller acts after the dialog starts
        // closing.
        loadingPopupView.observeState(act,userVM.resetChildModeResult,onSuccess = {
            ToastUtils.showShort("密码已重置")
            dismiss()
            onReset?.invoke()
        })
    }

    override fun onDismiss() {
        super.onDismiss()
        // Clearing the results keeps a reopened popup from reacting to an earlier outcome.
        userVM.sendSmsCodeResult.clearState(act)
        userVM.resetChildModeResult.clearState(act)
    }
}
