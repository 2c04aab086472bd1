/*
 * Startup screen that asks for privacy consent, then runs app initialization and hands off to the
 * main screen. A stored consent flag decides whether a popup is shown first. Once consent is
 * given, doInit starts system and directory setup. After a short delay it checks for updates,
 * opens MainActivity, routes notification extras and deep-link parameters, and finishes itself.
 */
package com.jalbetia.laiyiju.act

import cn.jiguang.jmlinksdk.api.JMLinkAPI
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.lxj.androidktx.base.AdaptActivity
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.postDelay
import com.lxj.androidktx.core.putBoolean
import com.lxj.androidktx.core.sp
import com.lxj.androidktx.core.startActivity
import com.lxj.androidktx.core.toJson
import com.lxj.androidktx.util.DirManager
import com.lxj.xpopup.XPopup
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.im.ChatActivity
import com.jalbetia.laiyiju.global.ifLogin
import com.jalbetia.laiyiju.pop.PrivateTipPopup
import com.jalbetia.laiyiju.vm.AppVM
import com.jalbetia.laiyiju.vm.SystemVM
import com.jalbetia.laiyiju.vm.im.FriendVM

class WelcomeActivity : AdaptActivity() {
    /**
     * Created on first use, which happens only in the addFriend deep-link branch.
     */
    val friendVM by lazy { getVM<FriendVM>() }
    override fun getLayoutId() = R.layout.activity_welcome

    override fun initView() {
        // The flag is written only after the user agrees, so the consent popup returns on every
        // launch until it is accepted.
        if (sp().getBoolean("has_agree_private", false)) {
            doInit()
        } else {
            // Outside taps and back presses cannot dismiss the popup, so its callback is the only
            // exit: true saves consent and continues, false closes the screen.
            XPopup.Builder(this)
                .dismissOnTouchOutside(false)
                .dismissOnBackPressed(false)
                .asCustom(PrivateTipPopup(this) {
                    if (it) {
                        sp().putBoolean("has_agree_private", true)
                        doInit()
                    } else {
                        finish()
                    }
                }).show()
        }

    }

    override fun initData() {
    }

    fun doInit() {
        SystemVM.init() //请求初始化
        // A false result only shows a toast, and startup continues either way.
        DirManager.init done@{
            if (!it) {
                ToastUtils.showShort("权限拒绝，将会影响部分功能使用")
            }
            // Each step runs after 400 ms, and finish() comes last so the intent is still read by
            // the routing calls before this screen closes.
            postDelay(400) {
                checkUpdate()
                startActivity<MainActivity> {}
                processNotificationClick()
                processJmLink() //处理jmlink
                finish()
            }
        }
    }

    /**
     * Only the "chat" value of "goto" is handled, and it needs a non-empty targetId; isC2C
     * defaults to false when absent.
     */
    fun processNotificationClick() {
        val action = intent.getStringExtra("goto")
        if (!action.isNullOrEmpty()) {
            when (action) {
                "chat" -> {
                    val targetId = intent.getStringExtra("targetId")
                    if (!targetId.isNullOrEmpty()) {
                        ChatActivity.start(targetId, intent.getBooleanExtra("isC2C", false))
                    }
                }
            }
        }
    }

    /**
     * 处理jmlink
     */
    fun processJmLink() {
        // The listener is registered before routerV2 so it receives the parameters parsed from
        // this launch's URI.
        JMLinkAPI.getInstance().register { resp ->
            if (resp.paramMap.isNotEmpty()) {
                val action = resp.paramMap["action"]
                // A missing uid becomes an empty string, so addFriend may be called with "".
                val uid = resp.paramMap["uid"] ?: ""
                when (action) {
                    "gameInvite" -> {
                        ifLogin {

                        }
                    }
                    "addFriend" -> {
                        ifLogin {
                            friendVM.addFriend(uid, "")
                        }
                    }
                }
            }
            LogUtils.e(resp.toJson())
        }

        val uri = intent.data
        LogUtils.e("jmlink  $uri")
        JMLinkAPI.getInstance().routerV2(uri)
    }

    fun checkUpdate() {
        AppVM.checkVersionUpdate()
    }
}
