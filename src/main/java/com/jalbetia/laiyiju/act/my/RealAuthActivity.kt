/*
 * Real-name verification screen. If the cached user data has no sNo, the submit button checks the
 * name and ID number and passes them to userVM.submitRealAuth. Otherwise it fills both fields from
 * AppVM.userData, makes them read-only and hides the button. A loading popup tracks
 * userVM.submitAuth, and on success it shows a toast and closes the screen.
 */
package com.jalbetia.laiyiju.act.my

import com.blankj.utilcode.util.ToastUtils
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.widget.EditLayout
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.xpopup.XPopup
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.BaseTitleActivity
import com.jalbetia.laiyiju.vm.AppVM
import com.jalbetia.laiyiju.vm.UserVM

/**
 * Description: 实名认证
 */
class RealAuthActivity : BaseTitleActivity() {

    val userVM by lazy {
        getVM(UserVM::class.java)
    }

    val loadingPopupView by lazy {
        XPopup.Builder(this).dismissOnTouchOutside(false).asLoading("正在提交")
    }

    override fun getBodyLayout() = R.layout.activity_real_auth

    override fun initView() {
        super.initView()
        setupTitleBar(title = "实名认证")
    }

    override fun initData() {
        // The popup is bound to userVM.submitAuth before any click can submit, so every
        // submission's loading and result state reaches it.
        loadingPopupView.observeState(this, userVM.submitAuth, onSuccess = {
            ToastUtils.showShort("提交成功")
            finish()
        }, autoDismiss = true)

        // Both a null user and an empty or null sNo count as not yet verified.
        if (AppVM.userData.value?.sNo.isNullOrEmpty()) {
            // 用户未认证过
            findViewById<ShapeTextView>(R.id.btnSubmit).click {
                val name = findViewById<EditLayout>(R.id.etName).editText.text.toString().trim()
                val idcard = findViewById<EditLayout>(R.id.etIdcard).editText.text.toString().trim()
                if (name.isEmpty()) {
                    ToastUtils.showShort("名字不能为空")
                    return@click
                }
                // Only the length is checked: "12345" or a 19-character entry is rejected, but any
                // 18 characters pass.
                if (idcard.length != 18) {
                    ToastUtils.showShort("身份证号长度不正确")
                    return@click
                }
                userVM.submitRealAuth(name, idcard)
            }
        } else {
            // 用户已经认证过,显示信息，提交按钮不可见
            findViewById<ShapeTextView>(R.id.btnSubmit).gone()
            findViewById<EditLayout>(R.id.etName).editText.setText(AppVM.userData.value?.sName)
            findViewById<EditLayout>(R.id.etIdcard).editText.setText(AppVM.userData.value?.sNo)
            // Read mode is set after the text so the stored values still fill the fields.
            findViewById<EditLayout>(R.id.etName).setReadMode()
            findViewById<EditLayout>(R.id.etIdcard).setReadMode()
        }
    }
}
