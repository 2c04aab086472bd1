/*
 * Runs the screen where a user types a four-character SMS code to log in. The phone, login type
 * and third-party flag come from the launching intent. Four boxes collect one character each:
 * typing moves focus forward, backspace on an empty box moves it back, and each edit runs
 * checkCode, which calls UserVM.login once the joined text is four characters long. One loading
 * popup serves both UserVM results observed in initData, and its title is set just before each
 * request. A VerifyView counts down between resends; it starts on entry and again after each
 * successful send, and is stopped in onDestroy.
 */
package com.jalbetia.laiyiju.act

import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.base.AdaptActivity
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.color
import com.lxj.androidktx.core.colorSpan
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.widget.ShapeEditText
import com.lxj.androidktx.widget.VerifyView
import com.lxj.xpopup.XPopup
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.global.EventAction
import com.jalbetia.laiyiju.global.Util
import com.jalbetia.laiyiju.vm.UserVM

class SmsCodeActivity : AdaptActivity() {
    /**
     * Nullable because getStringExtra returns null when the extra is absent; it is passed as-is to
     * both sendSmsCode and login.
     */
    val phone by lazy {
        intent.getStringExtra("phone")
    }

    /**
     * Falls back to "mb" when the caller supplies no loginType; the value is forwarded unchanged
     * to UserVM.login.
     */
    val loginType by lazy {
        intent.getStringExtra("loginType") ?: "mb"
    }

    val isThird by lazy {
        intent.getBooleanExtra("isThird", false)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_sms_code
    }

    val userVM by lazy { getVM(UserVM::class.java) }
    /**
     * Built lazily and shared by both observeState calls, so whichever request ran last decides
     * the title it shows.
     */
    val loadingPopupView by lazy {
        XPopup.Builder(this)
            .dismissOnTouchOutside(false)
            .asLoading()
    }

    override fun initView() {
        findViewById<ImageView>(R.id.ivBack).click { finish() }
        // Recolours the resend view for the countdown: first_text while it is counting, green_text
        // once it ends.
        findViewById<VerifyView>(R.id.tvResend).setCallback(object :VerifyView.CountDownCallback{
            override fun onStart() {
                findViewById<VerifyView>(R.id.tvResend).setTextColor(color(R.color.first_text))
            }

            override fun onEnd() {
                findViewById<VerifyView>(R.id.tvResend).setTextColor(color(R.color.green_text))
            }

        })
        // The title is set before the request so that the loading shown automatically by
        // observeState on sendSmsCodeResult already carries it.
        findViewById<VerifyView>(R.id.tvResend).click {
            loadingPopupView.setTitle("正在发送")
            userVM.sendSmsCode(phone)
        }

        setupCodeEditText()
        // The fixed text before the number is eleven characters (nine characters plus two spaces),
        // which is where the span range below starts.
        findViewById<TextView>(R.id.tvSendTo).text =
            "短信验证码已发送至  $phone"
        // Highlight the phone number after the fixed prefix
        findViewById<TextView>(R.id.tvSendTo).colorSpan(
            range = 11..findViewById<TextView>(R.id.tvSendTo).text.length,
            color = color(R.color.first_text)
        )
        // Starts the countdown as soon as the screen opens, without sending a code from here.
        findViewById<VerifyView>(R.id.tvResend).start()
        findViewById<TextView>(R.id.tvHelp).click{
            Util.startH5("http://help.example/static/help.html?hideNav=no","帮助", fullscreen = true)
        }
    }

    override fun initData() {
        // On login success this toasts, posts LoginSuccess with a null payload so other listeners
        // on the bus can react, and then closes the screen.
        loadingPopupView.observeState(
            this,
            userVM.loginResult,
            onSuccess = {
                ToastUtils.showShort("登录成功")
                LiveEventBus.get<Any>(EventAction.LoginSuccess).post(null)
                finish()
            },
            autoShowLoading = true
        )

        // A successful resend restarts the countdown; a failed one leaves it as it was.
        loadingPopupView.observeState(
            this,
            userVM.sendSmsCodeResult,
            onSuccess = {
                ToastUtils.showShort("验证码已发送")
                findViewById<VerifyView>(R.id.tvResend).start()
            },
            autoShowLoading = true
        )

    }

    fun setupCodeEditText() {
        // Each box's stroke switches to colorPrimary while it has focus and back to window_bg when
        // it loses focus.
        findViewById<ShapeEditText>(R.id.et1).setOnFocusChangeListener { v, hasFocus ->
            findViewById<ShapeEditText>(R.id.et1).mStroke =
                if (hasFocus) color(R.color.colorPrimary) else color(R.color.window_bg)
        }
        findViewById<ShapeEditText>(R.id.et2).setOnFocusChangeListener { v, hasFocus ->
            findViewById<ShapeEditText>(R.id.et2).mStroke =
                if (hasFocus) color(R.color.colorPrimary) else color(R.color.window_bg)
        }
        findViewById<ShapeEditText>(R.id.et3).setOnFocusChangeListener { v, hasFocus ->
            findViewById<ShapeEditText>(R.id.et3).mStroke =
                if (hasFocus) color(R.color.colorPrimary) else color(R.color.window_bg)
        }
        findViewById<ShapeEditText>(R.id.et4).setOnFocusChangeListener { v, hasFocus ->
            findViewById<ShapeEditText>(R.id.et4).mStroke =
                if (hasFocus) color(R.color.colorPrimary) else color(R.color.window_bg)
        }
        // Backspace on an empty box moves focus to the previous one
        findViewById<ShapeEditText>(R.id.et2).setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN && v.hasFocus() && findViewById<ShapeEditText>(R.id.et2).text.isNullOrEmpty()
            ) {
                findViewById<ShapeEditText>(R.id.et1).requestFocus()
                true
            } else {
                false
            }
        }
        findViewById<ShapeEditText>(R.id.et3).setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN && v.hasFocus() && findViewById<ShapeEditText>(R.id.et3).text.isNullOrEmpty()
            ) {
                findViewById<ShapeEditText>(R.id.et2).requestFocus()
                true
            } else {
                false
            }
        }
        findViewById<ShapeEditText>(R.id.et4).setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN && v.hasFocus() && findViewById<ShapeEditText>(R.id.et4).text.isNullOrEmpty()
            ) {
                findViewById<ShapeEditText>(R.id.et3).requestFocus()
                true
            } else {
                false
            }
        }
        // Each of the first three watchers moves focus to the next box when its own box is
        // non-empty. It then calls checkCode either way, so clearing a box also re-checks the
        // code.
        findViewById<ShapeEditText>(R.id.et1).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (findViewById<ShapeEditText>(R.id.et1).text.isNullOrEmpty().not()) {
                    findViewById<ShapeEditText>(R.id.et2).requestFocus()
                }
                checkCode()
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        findViewById<ShapeEditText>(R.id.et2).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (findViewById<ShapeEditText>(R.id.et2).text.isNullOrEmpty().not()) {
                    findViewById<ShapeEditText>(R.id.et3).requestFocus()
                }
                checkCode()
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        findViewById<ShapeEditText>(R.id.et3).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (findViewById<ShapeEditText>(R.id.et3).text.isNullOrEmpty().not()) {
                    findViewById<ShapeEditText>(R.id.et4).requestFocus()
                }
                checkCode()
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        // The last box has no next box to move to. It only checks the code when it holds text, so
        // deleting from it never starts a login.
        findViewById<ShapeEditText>(R.id.et4).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (findViewById<ShapeEditText>(R.id.et4).text.isNullOrEmpty().not()) {
                    checkCode()
                }
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        // Focus and the soft keyboard go to the first box so the user can type at once.
        findViewById<ShapeEditText>(R.id.et1).requestFocus()
        KeyboardUtils.showSoftInput()
    }

    /**
     * Joins the four boxes in order. For example, "1","2","3","" gives length 3 and nothing
     * happens; typing "4" in the last box gives "1234" and starts login.
     */
    fun checkCode() {
        val code = findViewById<ShapeEditText>(R.id.et1).text.toString() +
                findViewById<ShapeEditText>(R.id.et2).text.toString() +
                findViewById<ShapeEditText>(R.id.et3).text.toString() +
                findViewById<ShapeEditText>(R.id.et4).text.toString()
        // Only the total length is checked, not how the characters are spread across the boxes.
        // Any edit that leaves the total at four calls login again.
        if (code.length == 4) {
            loadingPopupView.setTitle("正在登录")
            userVM.login(loginType, phone, code,isThird)
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown when the screen is destroyed.
        findViewById<VerifyView>(R.id.tvResend).stop()
    }
}
