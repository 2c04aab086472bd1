/*
 * Binds a payment account whose kind comes from the intent extra "type", then reports the result.
 * initView fills labels and hints from that type and sends the entered name and account to
 * WalletVM.bindAccount on submit. initData watches WalletVM.bindResult, then toasts success and
 * closes the screen, or toasts the error message.
 */
package com.jalbetia.laiyiju.act.my

import android.widget.TextView
import com.blankj.utilcode.util.ToastUtils
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.clickSpan
import com.lxj.androidktx.core.color
import com.lxj.androidktx.core.finishDelay
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.widget.EditLayout
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.statelayout.StateLayout
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.BaseTitleActivity
import com.jalbetia.laiyiju.global.Util
import com.jalbetia.laiyiju.vm.WalletVM

class BindPayActivity : BaseTitleActivity() {

    /**
     * Read once on first use. "zfb" selects the first label below, and any other value, including
     * null, selects the second.
     */
    val type by lazy { intent.getStringExtra("type") }
    val walletVM by lazy { getVM(WalletVM::class.java) }

    override fun getBodyLayout() = R.layout.activity_bind_pay

    override fun initView() {
        super.initView()
        val payText = if(type == "zfb") "支付宝" else "微信"
        setupTitleBar("绑定$payText")
        findViewById<TextView>(R.id.hint).text = "*${payText}账号或姓名输入错误将无法提现到账"
        findViewById<EditLayout>(R.id.elName).editText.hint = "请输入${payText}实名信息"
        findViewById<TextView>(R.id.tvAccount).text = payText
        findViewById<EditLayout>(R.id.elAccount).editText.hint = "请输入${payText}账号"
        findViewById<ShapeTextView>(R.id.btnSubmit).click {
            val name = findViewById<EditLayout>(R.id.elName).editText.text.toString().trim()
            val account = findViewById<EditLayout>(R.id.elAccount).editText.text.toString().trim()
            // Both fields are read and trimmed at click time, and type is passed on unchanged,
            // even when it is null.
            walletVM.bindAccount(name, account, type)
        }
        // Only characters 18 through 22 of text4 become clickable, so this range must change
        // whenever that layout string changes.
        findViewById<TextView>(R.id.text4).clickSpan(range = 18..22, color = color(R.color.colorPrimary)){
            Util.callKefu(this)
        }
    }

    override fun initData() {
        // On success the screen closes 600 ms after the toast. On error it stays open so the user
        // can submit again.
        findViewById<StateLayout>(R.id.btnState).observeState(this, walletVM.bindResult, onSuccess = {
            ToastUtils.showShort("绑定成功")
            finishDelay(600)
        }, onError = {
            ToastUtils.showShort(walletVM.bindResult.errMsg)
        })
    }
}
