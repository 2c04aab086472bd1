/*
 * Collects a four-character youth-mode password through four boxes (et1 to et4) and either
 * verifies it to turn the mode off or passes it on to be confirmed when turning the mode on.
 * initView picks the mode from the current user data and wires the boxes. Each text change moves
 * focus forward and calls checkCode, and Delete on an empty box moves focus back. checkCode acts
 * once the joined text is four characters long. In close mode the result arrives through
 * closeChildModeResult, which initData observes. onResume clears the boxes for each new attempt.
 */
package com.jalbetia.laiyiju.act.childmode

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.core.clickSpan
import com.lxj.androidktx.core.color
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.toBundle
import com.lxj.androidktx.core.visible
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.BaseTitleActivity
import com.jalbetia.laiyiju.global.EventAction
import com.jalbetia.laiyiju.pop.ResetChildPswPopup
import com.jalbetia.laiyiju.vm.AppVM
import com.jalbetia.laiyiju.vm.UserVM
import kotlinx.android.synthetic.main.activity_child_mode_set_psw.*

class ChildModeSetPswActivity : BaseTitleActivity() {

    // Loading popup that observeState in initData shows and hides while the close request runs.
    val loadingPopupView: LoadingPopupView by lazy { XPopup.Builder(this).asLoading("正在关闭") }

    val userVM: UserVM by lazy { getVM(UserVM::class.java) }


    // True when verifying to turn youth mode off, false when setting a new password. Only initView
    // assigns it.
    var isClose = true //是否为关闭青少年模式

    override fun getBodyLayout() = R.layout.activity_child_mode_set_psw

    override fun initView() {
        super.initView()
        // Null user data counts as not in youth mode, so the screen falls back to setting a
        // password.
        isClose = AppVM.userData.value?.nYouthModel == 1
        setupTitleBar(if (isClose) "验证密码" else "设置青少年模式密码")
        tvHint.text = if (isClose) "关闭青少年模式时，请输入开启时设置的密码" else "启动青少年模式，需先设置密码"
        if (isClose) {//只有是关闭的时候才能找回密码
            forget.visible()
            // Makes characters 8 to 13 of forget's text clickable, and a click opens the
            // reset-password popup.
            forget.clickSpan(
                range = 8..13,
                color = color(R.color.colorPrimary)
            ) { XPopup.Builder(this).asCustom(ResetChildPswPopup(this, this)).show() }
        }
        // Each box's stroke shows the primary colour only while it has focus.
        et1.setOnFocusChangeListener { _, hasFocus -> et1.mStroke = color(if (hasFocus) R.color.colorPrimary else R.color.window_bg) }
        et2.setOnFocusChangeListener { _, hasFocus -> et2.mStroke = color(if (hasFocus) R.color.colorPrimary else R.color.window_bg) }
        et3.setOnFocusChangeListener { _, hasFocus -> et3.mStroke = color(if (hasFocus) R.color.colorPrimary else R.color.window_bg) }
        et4.setOnFocusChangeListener { _, hasFocus -> et4.mStroke = color(if (hasFocus) R.color.colorPrimary else R.color.window_bg) }
        //删除回退逻辑
        et2.setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN && v.hasFocus() && et2.text.isNullOrEmpty()) {
                et1.requestFocus()
                true
            } else false
        }
        et3.setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN && v.hasFocus() && et3.text.isNullOrEmpty()) {
                et2.requestFocus()
                true
            } else false
        }
        et4.setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN && v.hasFocus() && et4.text.isNullOrEmpty()) {
                et3.requestFocus()
                true
            } else false
        }
        et1.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Focus advances only when the box gained text, so clearing a box leaves focus in
                // place.
                if (!et1.text.isNullOrEmpty()) et2.requestFocus()
                checkCode()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })
        et2.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (!et2.text.isNullOrEmpty()) et3.requestFocus()
                checkCode()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })
        et3.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (!et3.text.isNullOrEmpty()) et4.requestFocus()
                checkCode()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })
        et4.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The last box has no next box, so it only checks the code.
                checkCode()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })
    }

    fun checkCode() {
        // The boxes are joined in order, so "1", "2", "3", "" gives "123", which is length 3, and
        // nothing happens.
        val code = et1.text.toString() + et2.text.toString() + et3.text.toString() + et4.text
        // Every watcher calls this, so editing any box while all four are filled sends the code
        // again.
        if (code.length == 4) {
            if (isClose) {//关闭模式，调用接口验证密码
                userVM.closeChildMode(code)
            } else {//启动模式需要设置密码
                startActivity(Intent(this, ChildModeConfirmPswActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // The confirm screen receives the code under the key "password".
                    putExtras(arrayOf<Pair<String, Any?>>("password" to code).toBundle()!!)
                })
            }
        }
    }


    override fun initData() {
        // Another screen can post this event to close this one, for example once the new password
        // is confirmed.
        LiveEventBus.get<Any>(EventAction.FinishChildModeSetPsw).observe(this) { finish() }
        // On success it leaves this screen for ChildModeActivity, so a wrong code keeps the user
        // here to retry.
        loadingPopupView.observeState(this, userVM.closeChildModeResult, onSuccess = {
            ToastUtils.showShort("关闭成功")
            startActivity(Intent(this, ChildModeActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
            finish()
        })
    }

    override fun onResume() {
        super.onResume()
        // Each setText fires that box's watcher. With empty text there is no focus jump, and
        // checkCode sees length 0 and does nothing. This lets the user start over after returning
        // from the confirm screen.
        et1.setText("")
        et1.requestFocus()
        et2.setText("")
        et3.setText("")
        et4.setText("")
        // Focus is requested again after the other boxes are cleared, so typing starts in the
        // first box before the keyboard opens.
        et1.requestFocus()
        KeyboardUtils.showSoftInput()
    }

}
