/*
 * Runs the login screen. The send-code button is enabled only while the trimmed phone text matches
 * RegexUtils' exact mobile pattern, and sending requires the privacy checkbox to be ticked, either
 * directly or through a confirm popup that ticks it. WeChat, Weibo and QQ logins store the
 * returned profile in a shared companion field and ask UserVM whether that account is bound.
 * initData observes the send and bind results through the loading popup and moves on to SMS code
 * entry or phone binding, or closes the screen; a LoginSuccess event from any poster also finishes
 * it.
 */
package com.jalbetia.laiyiju.act

import android.content.Intent
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import androidx.lifecycle.Observer
import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.RegexUtils
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.base.AdaptActivity
import com.lxj.androidktx.base.WebActivity
import com.lxj.androidktx.core.clickSpan
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.color
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.invisible
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.sizeDrawable
import com.lxj.androidktx.core.startActivity
import com.lxj.androidktx.core.visible
import com.lxj.androidktx.share.LoginData
import com.lxj.androidktx.share.Share
import com.lxj.xpopup.XPopup
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.global.EventAction
import com.jalbetia.laiyiju.global.H5Page
import com.jalbetia.laiyiju.global.Util
import com.jalbetia.laiyiju.pop.ConfirmPopup
import com.jalbetia.laiyiju.vm.UserVM
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : AdaptActivity(){
    val userVM by lazy { getVM(UserVM::class.java) }
    // One popup is shared by every request; its title is set just before each call so the text
    // matches the action in progress.
    val loadingPopupView by lazy { XPopup.Builder(this).dismissOnTouchOutside(false).asLoading() }
    // Starts as "mb" and is overwritten with "wx", "wb" or "qq" when a third-party callback
    // returns data; it is then passed to BindPhoneActivity.
    var loginType = "mb"
    // Tracks agreement to the privacy terms; only toggleCheck flips it, and sending a code is
    // blocked while it is false.
    var checked = false
    companion object{
        /**
         * Held in the companion object so it outlives this instance; each third-party callback
         * that returns data sets it, and nothing here clears it.
         */
        var thirdLoginData: LoginData? = null
    }
    override fun getLayoutId() = R.layout.activity_login

    override fun initView() {
        ivClear.click { etPhone.setText("") }
        KeyboardUtils.registerSoftInputChangedListener(this){
            // Only positive heights are saved, so a report of 0 leaves the stored height
            // unchanged.
            if(it>0) Util.saveKeyboardHeight(it)
        }
        etPhone.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val phone = etPhone.text.toString().trim()
                when(phone.isNullOrEmpty()){
                    true -> ivClear.invisible()
                    false -> ivClear.visible()
                }
                // Enabled state and colours change together, so a disabled button always shows the
                // window background with hint-coloured text.
                when(RegexUtils.isMobileExact(phone)){
                    true -> {
                        btnSendCode.isEnabled = true
                        btnSendCode.mSolid = color(R.color.yellow)
                        btnSendCode.setTextColor(color(R.color.first_text))
                    }
                    false -> {
                        btnSendCode.isEnabled = false
                        btnSendCode.mSolid = color(R.color.window_bg)
                        btnSendCode.setTextColor(color(R.color.hint_text))
                    }
                }
            }
        })
        //隐私协议
        tvPrivate.click { toggleCheck() }
        // Ranges are character indexes into tvPrivate's text; the second span runs to the end of
        // the text. Taps outside the spans toggle the checkbox instead.
        tvPrivate.clickSpan(range = 8..12, color = Color.parseColor("#1E2623")){
            WebActivity.start(
                url = H5Page.UserAgreeUrl)
        }
        tvPrivate.clickSpan(range = 15..tvPrivate.text.length, color = Color.parseColor("#1E2623")){
            WebActivity.start(
                url = H5Page.PrivateAgreeUrl)
        }
        //登录
        btnSendCode.click {
            // Without agreement the popup's confirm callback ticks the box and then sends, and the
            // return skips the direct send below.
            if(!checked){
                XPopup.Builder(this)
                    .asCustom(ConfirmPopup(this, action = ConfirmPopup.PrivateAction) {
                        toggleCheck()
                        val phone = etPhone.text.toString().trim()
                        loadingPopupView.setTitle("正在发送")
                        userVM.sendSmsCode(phone)
                    }).show()
                return@click
            }
            // The phone is read at click time, so it matches what the enabled-state check last
            // validated.
            val phone = etPhone.text.toString().trim()
            loadingPopupView.setTitle("正在发送")
            userVM.sendSmsCode(phone)
        }
        ivWx.click {
            loadingPopupView.setTitle("正在授权")
            Share.wxLogin(this, true, object : Share.ShareCallback{
                override fun onComplete(data: LoginData?) {
                    if(data == null) return
                    thirdLoginData = data
                    loginType = "wx"
                    // Only WeChat passes openid and a unionid, using "" when the unionid is null;
                    // Weibo and QQ pass uid and no unionid.
                    userVM.checkThirdBind(data.openid!!,"wx",data.iconurl!!,data.screen_name!!, data.unionid?:"")
                }
            })
        }
        ivWeiBo.click {
            loadingPopupView.setTitle("正在授权")
            Share.sinaLogin(this, true, object : Share.ShareCallback{
                override fun onComplete(data: LoginData?) {
                    if(data == null) return
                    thirdLoginData = data
                    loginType = "wb"
                    userVM.checkThirdBind(data.uid!!,"wb",data.iconurl!!,data.screen_name!!)
                }

                // Only the Weibo flow overrides onError to show the failure as a toast.
                override fun onError(t: Throwable) {
                    super.onError(t)
                    ToastUtils.showShort(t.localizedMessage)
                }
            })
        }
        ivQQ.click {
            loadingPopupView.setTitle("正在授权")
            Share.qqLogin(this, true, object : Share.ShareCallback{
                override fun onComplete(data: LoginData?) {
                    if(data == null) return
                    thirdLoginData = data
                    loginType = "qq"
                    userVM.checkThirdBind(data.uid!!,"qq",data.iconurl!!,data.screen_name!!)
                }
            })
        }

        tvHelp.click {
            Util.startH5(H5Page.HelpUrl,"帮助")
        }
    }

    // Flips the flag and redraws the checkbox icon at 14pt converted to pixels, so the state and
    // the icon stay in step.
    fun toggleCheck() {
        checked = !checked
        tvPrivate.sizeDrawable(AdaptScreenUtils.pt2Px(14f),
            when(checked){
                true -> R.mipmap.ic_cb_check
                false -> R.mipmap.ic_cb_uncheck
            })
    }

    override fun initData() {
        loadingPopupView.observeState(this,userVM.sendSmsCodeResult,onSuccess={
            ToastUtils.showShort("验证码已发送")
            val phone = etPhone.text.toString().trim()
            startActivity<SmsCodeActivity>(bundle = arrayOf("phone" to phone))
        }, autoShowError = true)
        loadingPopupView.observeState(this,userVM.thirdBindResult,onSuccess={
            //true绑定好了,false未绑定
            if(userVM.thirdBindResult.value == false){
                startActivity<BindPhoneActivity>(bundle = arrayOf("loginType" to loginType))
            }else{
                ToastUtils.showShort("登录成功")
                LiveEventBus.get<Any>(EventAction.LoginSuccess).post(null)
                finish()
            }

        }, autoShowError = true)
        // Finishes this screen whenever any code posts LoginSuccess, which covers logins completed
        // on later screens.
        LiveEventBus.get<Any>(EventAction.LoginSuccess).observe(this, Observer {
            finish()
        })
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Third-party logins above are started from this activity, so their results are forwarded
        // to Share here.
        Share.onActivityResult(this, requestCode, resultCode, data)
    }
    override fun onDestroy() {
        super.onDestroy()
        // Removes the keyboard listener registered in initView.
        KeyboardUtils.unregisterSoftInputChangedListener(window)
    }
}
