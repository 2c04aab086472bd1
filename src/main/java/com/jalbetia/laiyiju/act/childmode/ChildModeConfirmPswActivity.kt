/*
 * Confirms a four-digit teen-mode password by checking a second entry against the one passed in
 * from the previous screen. Four single-character boxes move focus forward as each is filled and
 * back when delete is pressed on an empty box. Every text change calls checkCode. Once the
 * combined entry is four characters long and matches, it calls UserVM.openChildMode. initData
 * watches the result; on success it broadcasts FinishChildModeSetPsw, opens ChildModeActivity and
 * closes this screen.
 */
package com.jalbetia.laiyiju.act.childmode

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.widget.TextView
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.core.color
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.widget.ShapeEditText
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.BaseTitleActivity
import com.jalbetia.laiyiju.global.EventAction
import com.jalbetia.laiyiju.vm.UserVM
import kotlinx.android.synthetic.main.activity_child_mode_set_psw.*

class ChildModeConfirmPswActivity : BaseTitleActivity() {

    // The password entered on the previous screen, or an empty string when the extra is absent.
    val password by lazy { intent.getStringExtra("password") ?: "" }
    // Built lazily and only used by observeState in initData, which ties it to the open-mode
    // request state.
    val loadingPopupView by lazy {
        XPopup.Builder(this)
            .asLoading("正在设置")
    }
    val userVM by lazy {
        getVM(UserVM::class.java)
    }

    // Reuses the password-setting layout; initView changes only the hint text to mark this as the
    // confirmation step.
    override fun getBodyLayout(): Int {
        return R.layout.activity_child_mode_set_psw
    }

    override fun initView() {
        super.initView()
        setupTitleBar("设置青少年模式密码")

        findViewById<TextView>(R.id.tvHint).text = "确认密码"

        // Each box gets the primary stroke colour while focused and the window background colour
        // otherwise, so the user can see the active digit.
        et1.setOnFocusChangeListener { v, hasFocus ->
            et1.mStroke = color(if (hasFocus) R.color.colorPrimary else R.color.window_bg)
        }
        et2.setOnFocusChangeListener { v, hasFocus ->
            et2.mStroke = color(if (hasFocus) R.color.colorPrimary else R.color.window_bg)
        }
        et3.setOnFocusChangeListener { v, hasFocus ->
            et3.mStroke = color(if (hasFocus) R.color.colorPrimary else R.color.window_bg)
        }
        et4.setOnFocusChangeListener { v, hasFocus ->
            et4.mStroke = color(if (hasFocus) R.color.colorPrimary else R.color.window_bg)
        }
        // On delete key-down in an empty box, focus jumps back to the previous box and the event
        // is consumed. Otherwise false lets the normal deletion happen inside this box.
        et2.setOnKeyListener { view, keyCode, keyEvent ->
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (keyEvent.action == KeyEvent.ACTION_DOWN && et2.hasFocus()) {
                    if (et2.text.isNullOrEmpty()) {
                        et1.requestFocus()
                        return@setOnKeyListener true
                    }
                }
            }
            false
        }
        et3.setOnKeyListener { view, keyCode, keyEvent ->
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (keyEvent.action == KeyEvent.ACTION_DOWN && et3.hasFocus()) {
                    if (et3.text.isNullOrEmpty()) {
                        et2.requestFocus()
                        return@setOnKeyListener true
                    }
                }
            }
            false
        }
        et4.setOnKeyListener { view, keyCode, keyEvent ->
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (keyEvent.action == KeyEvent.ACTION_DOWN && et4.hasFocus()) {
                    if (et4.text.isNullOrEmpty()) {
                        et3.requestFocus()
                        return@setOnKeyListener true
                    }
                }
            }
            false
        }
        et1.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Focus moves forward only when the box has text, so clearing a box leaves focus in
            // place. checkCode runs on every change, including deletions, where it returns early
            // because the entry is incomplete.
            override fun afterTextChanged(s: Editable?) {
                if (!et1.text.isNullOrEmpty()) {
                    et2.requestFocus()

                }
                checkCode()
            }
        })
        et2.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (!et2.text.isNullOrEmpty()) {
                    et3.requestFocus()

                }
                checkCode()
            }
        })
        et3.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (!et3.text.isNullOrEmpty()) {
                    et4.requestFocus()

                }
                checkCode()
            }
        })
        et4.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Last box: there is no next box to focus, so it only re-checks the code.
            override fun afterTextChanged(s: Editable?) {
                checkCode()
            }
        })
    }

    fun checkCode() {
        // Joins the boxes in order. For example, 1, 2, 3, 4 gives "1234", while 1, 2, empty, empty
        // gives "12", which stops at the length check.
        val code = et1.text.toString() + et2.text.toString() + et3.text.toString() + et4.text
        if (code.length != 4) {
            return
        }
        if (code == password) {
            // Hides the keyboard before the request starts, since entry is finished.
            KeyboardUtils.hideSoftInput(this)
            //这里调用后台接口，调用成功，封装该接口请求结果
            userVM.openChildMode(code)
        } else {
            // On a mismatch the boxes are left as they are; the user must edit them, which
            // triggers another check.
            ToastUtils.showShort("两次输入的密码不一致，请重新输入")
        }
    }

    // Runs on every resume, so returning to this screen puts focus back on the first box and
    // reopens the keyboard.
    override fun onResume() {
        super.onResume()
        et1.requestFocus()
        KeyboardUtils.showSoftInput()
    }

    override fun initData() {
        // onSuccess first posts FinishChildModeSetPsw so observers of that event can close. It
        // then opens ChildModeActivity and finishes this activity, leaving neither password screen
        // behind.
        loadingPopupView.observeState(this, userVM.openChildModeResult,
            onSuccess = {
                ToastUtils.showShort("设置成功")
                //退出密码设置界面
                LiveEventBus.get<Any>(EventAction.FinishChildModeSetPsw).post(null)
                startActivity(Intent(this, ChildModeActivity::class.java).apply {
                    if ((this as Any) !is Activity) {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                })
                finish()
            })
    }
}
