/*
 * Collects a phone number, requests an SMS code for it through UserVM, and opens SmsCodeActivity
 * once that request succeeds. initView enables the send button only for a valid mobile number.
 * initData watches the send result and forwards the phone, loginType and isThird = true. The
 * screen also closes when a LoginSuccess event is posted.
 */
package com.jalbetia.laiyiju.act

import androidx.core.widget.doAfterTextChanged
import com.blankj.utilcode.util.RegexUtils
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.base.AdaptActivity
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.color
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.invisible
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.startActivity
import com.lxj.androidktx.core.visible
import com.lxj.xpopup.XPopup
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.global.EventAction
import com.jalbetia.laiyiju.vm.UserVM
import kotlinx.android.synthetic.main.activity_bind_phone.*

class BindPhoneActivity : AdaptActivity() {
    val userVM by lazy { getVM(UserVM::class.java) }
    // getStringExtra yields null when the starter passed no "loginType"; that null is forwarded
    // unchanged to SmsCodeActivity.
    val loginType by lazy { intent.getStringExtra("loginType") }
    // The click handler sets this popup's title and initData's observer drives it, so one instance
    // serves both; outside taps cannot dismiss it.
    val loadingPopupView by lazy { XPopup.Builder(this).dismissOnTouchOutside(false).asLoading() }

    override fun getLayoutId(): Int = R.layout.activity_bind_phone

    override fun initView() {
        ivBack.click { finish() }
        etPhone.doAfterTextChanged {
            val phone = etPhone.text.toString().trim()
            if (phone.isEmpty()) ivClear.invisible() else ivClear.visible()
            // Resetting enabled state, fill and text colour on every edit keeps the button in step
            // with the current text, including after a valid number is shortened.
            if (RegexUtils.isMobileExact(phone)) {
                btnSendCode.isEnabled = true
                btnSendCode.mSolid = color(R.color.yellow)
                btnSendCode.setTextColor(color(R.color.first_text))
            } else {
                btnSendCode.isEnabled = false
                btnSendCode.mSolid = color(R.color.window_bg)
                btnSendCode.setTextColor(color(R.color.hint_text))
            }
        }
        //发送验证码
        btnSendCode.click {
            // The button is enabled only when the last edit passed isMobileExact, so this number
            // already met that check.
            val phone = etPhone.text.toString().trim()
            loadingPopupView.setTitle("正在发送")
            userVM.sendSmsCode(phone)
        }
    }

    // On success the field is read again, so an edit made while the request ran changes the phone
    // sent onward.
    override fun initData() {
        //发送验证码结果
        loadingPopupView.observeState(this, userVM.sendSmsCodeResult, onSuccess = {
            ToastUtils.showShort("验证码已发送")
            val phone = etPhone.text.toString().trim()
            startActivity<SmsCodeActivity>("phone" to phone, "isThird" to true, "loginType" to loginType)
        }, autoShowLoading = true)
        //登录成功后关闭页面
        LiveEventBus.get<Boolean>(EventAction.LoginSuccess).observe(this) { finish() }
    }
}
