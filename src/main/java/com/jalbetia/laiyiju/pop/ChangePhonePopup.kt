/*
 * Shows a centered popup that changes the account's phone number in two steps: first the current
 * number is confirmed with an SMS code, then a new number is entered, sent a code and submitted.
 * The send and next buttons share one code field and take their branch from `step`. Their requests
 * go through the activity's UserVM, and three result streams are observed with the shared loading
 * popup attached. Only the verify-success handler moves `step` from 1 to 2 and reshapes the layout
 * for the new number.
 */
package com.jalbetia.laiyiju.pop

import android.content.Context
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.blankj.utilcode.util.ToastUtils
import com.lxj.androidktx.core.clickSpan
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.color
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.visible
import com.lxj.androidktx.widget.ShapeLinearLayout
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.androidktx.widget.VerifyView
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.impl.LoadingPopupView
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.global.Util
import com.jalbetia.laiyiju.vm.AppVM
import com.jalbetia.laiyiju.vm.UserVM

class ChangePhonePopup(context: Context,var act:FragmentActivity):CenterPopupView(context){
    override fun getImplLayoutId() = R.layout.popup_change_popup
    override fun getMaxWidth() = 0
    /**
     * 1 targets the stored current number and 2 the number typed into etPhone; nothing in this
     * class sets it back to 1.
     */
    var step = 1
    /**
     * Fetched from the activity, so the UserVM and its result streams outlive this popup; that is
     * why onDismiss clears them.
     */
    val userVM by lazy { act.getVM(UserVM::class.java) }
    /**
     * Touching outside does not close the loading popup, so a request can't be left running behind
     * a closed spinner.
     */
    val loadingPopupView: LoadingPopupView by lazy { XPopup.Builder(act).dismissOnTouchOutside(false).asLoading() }
    override fun onCreate() {
        super.onCreate()
        findViewById<ImageView>(R.id.close).click {
            dismiss()
        }
        findViewById<TextView>(R.id.tvOldPhone).text = "原手机号码："+AppVM.userData.value?.sPhone
        // In step 1 the code goes to the stored phone, or an empty string when no user data is
        // loaded; in step 2 a blank new number returns silently with no toast.
        findViewById<VerifyView>(R.id.btnSend).click {
            loadingPopupView.setTitle("正在发送")
            if (step == 1){
                userVM.sendSmsCode(AppVM.userData.value?.sPhone?:"","1")
            } else {
                val newPhone = findViewById<EditText>(R.id.etPhone).text.toString().trim()
                if (newPhone.isEmpty()){
                    return@click
                }
                userVM.sendSmsCode(newPhone,"1")
            }
        }
        // Characters 11 through 15 of the hint's text become a tappable green span that opens
        // customer service, so the range must move if that text changes.
        findViewById<TextView>(R.id.hint).clickSpan(range = 11..15,color = color(R.color.green_text)){
            Util.callKefu(act)
        }
        findViewById<ShapeTextView>(R.id.btnNext).click {
            val code = findViewById<EditText>(R.id.etCode).text.toString()
            if (code.isEmpty()){
                ToastUtils.showShort("验证码不能为空")
                return@click
            }
            // Step 2 opens once the server accepts the code sent to the current number.
            if (step==1){
                loadingPopupView.setTitle("正在验证")
                userVM.verifyCode(AppVM.userData.value?.sPhone?:"", code)
            } else {
                val newPhone = findViewById<EditText>(R.id.etPhone).text.toString().trim()
                if (newPhone.isEmpty()){
                    return@click
                }
                // The title is set before each request because the requests share one loading
                // popup.
                loadingPopupView.setTitle("正在提交")
                userVM.changePhone(newPhone,code)
            }
        }
        // The countdown on the send button starts only after a successful send, not when it is
        // tapped.
        loadingPopupView.observeState(act,userVM.sendSmsCodeResult, onSuccess = {
            ToastUtils.showShort("发送成功")
            findViewById<VerifyView>(R.id.btnSend).start()
        })
        // Stopping the countdown and clearing the code lets a fresh code be requested for the new
        // number right away.
        loadingPopupView.observeState(act,userVM.verifyCodeResult, onSuccess = {
            findViewById<TextView>(R.id.tvOldPhone).gone()
            findViewById<ShapeLinearLayout>(R.id.slNewPhone).visible()
            findViewById<EditText>(R.id.etCode).setText("")
            findViewById<VerifyView>(R.id.btnSend).stop()
            findViewById<TextView>(R.id.tvTitle).text = "绑定新手机"
            findViewById<ShapeTextView>(R.id.btnNext).text = "确定修改"
            step = 2
        })
        // Success closes the popup; the new number is not written into AppVM.userData here.
        loadingPopupView.observeState(act,userVM.changePhoneResult, onSuccess = {
            ToastUtils.showShort("更改成功")
            dismiss()
        })
    }

    override fun onDismiss() {
        super.onDismiss()
        // Clearing the results keeps a reopened popup from reacting to an earlier outcome.
        userVM.sendSmsCodeResult.clearState(act)
        userVM.verifyCodeResult.clearState(act)
        userVM.changePhoneResult.clearState(act)
    }
}
