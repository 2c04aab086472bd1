/*
 * Builds the account-security screen, where the phone, real-name, Alipay, WeChat and youth-mode
 * rows each open a popup or another activity. The phone and real-name labels follow
 * AppVM.userData. The two payment rows are rebuilt from AppVM.walletInfoData on every emission,
 * switching between a bind action and an unbind popup. Binding WeChat runs a WeChat login and
 * passes the returned ids to userVM.bindThirdPlatform, whose result drives the loading popup set
 * up in initData.
 */
package com.jalbetia.laiyiju.act.my

import android.content.Intent
import androidx.lifecycle.Observer
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.color
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.toBundle
import com.lxj.androidktx.share.LoginData
import com.lxj.androidktx.share.Share
import com.lxj.androidktx.widget.SuperLayout
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.BaseTitleActivity
import com.jalbetia.laiyiju.pop.ChangePhonePopup
import com.jalbetia.laiyiju.pop.ResetChildPswPopup
import com.jalbetia.laiyiju.pop.UnbindPayPopup
import com.jalbetia.laiyiju.vm.AppVM
import com.jalbetia.laiyiju.vm.UserVM

class AccountSecureActivity : BaseTitleActivity() {

    /**
     * Created on first access; initData touches it, so the view model exists before any WeChat
     * bind callback calls it.
     */
    val userVM by lazy { getVM(UserVM::class.java) }
    /**
     * Tapping outside cannot dismiss it, so only the observed bind state controls it.
     */
    val loadingPopupView: LoadingPopupView by lazy {
        XPopup.Builder(this)
            .dismissOnTouchOutside(false)
            .asLoading("")
    }

    override fun getBodyLayout() = R.layout.activity_account_secure
    override fun initView() {
        super.initView()
        setupTitleBar("账户安全")

        findViewById<SuperLayout>(R.id.slPhone).click {
            XPopup.Builder(this).asCustom(ChangePhonePopup(this,this)).show()
        }
        AppVM.userData.observe(this, Observer {
            findViewById<SuperLayout>(R.id.slPhone).rightTextView().text = AppVM.userData.value?.sPhone.toString()
            (if (AppVM.userData.value?.sNo.isNullOrEmpty()) "未实名" else "已实名").also { findViewById<SuperLayout>(R.id.slRealAuth).rightTextView().text = it }
        },true)
        AppVM.walletInfoData.observe(this,Observer{
            // Each emission re-applies text, background, colour and click listener, so a row flips
            // between bind and unbind states as wallet data changes.
            val zfb = it.zfb
            if(zfb.isNullOrEmpty()){
                //支付宝
                findViewById<SuperLayout>(R.id.slAlipay).rightTextView().apply {
                    text = "去绑定"
                    setBackgroundResource(R.drawable.bg_round_yellow)
                    setTextColor(this@AccountSecureActivity.color(R.color.first_text))
                    click {
                        val intent = Intent(this@AccountSecureActivity, BindPayActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // Passes the extra type = "zfb" as a bundle to BindPayActivity.
                        intent.putExtras(arrayOf("type" to "zfb").toBundle()!!)
                        startActivity(intent)
                    }
                }
            }else{
                findViewById<SuperLayout>(R.id.slAlipay).rightTextView().apply {
                    text = "已绑定"
                    // Resource 0 clears the yellow rounded background that the unbound state sets.
                    setBackgroundResource(0)
                    setTextColor(this@AccountSecureActivity.color(R.color.third_text))
                    click {
                        XPopup.Builder(this@AccountSecureActivity).asCustom(UnbindPayPopup(this@AccountSecureActivity,zfb,this@AccountSecureActivity,"zfb")).show()
                    }
                }
            }
            val wx = it.wx
            if(it.wx.isNullOrEmpty()){
                //微信
                findViewById<SuperLayout>(R.id.slWechat).rightTextView().apply {
                    text = "去绑定"
                    setBackgroundResource(R.drawable.bg_round_yellow)
                    setTextColor(this@AccountSecureActivity.color(R.color.first_text))
                    click {
                        // A null login result is ignored; otherwise unionid, platform "wx", openid
                        // and unionid again go to bindThirdPlatform.
                        Share.wxLogin(this@AccountSecureActivity, true, object : Share.ShareCallback {
                            override fun onComplete(loginData: LoginData?) {
                                if (loginData == null) return
                                userVM.bindThirdPlatform(loginData.unionid!!,"wx",loginData.openid!!,loginData.unionid ?: "")
                            }

                        })
                    }
                }
            }else{
                findViewById<SuperLayout>(R.id.slWechat).rightTextView().apply {
                    text = "已绑定"
                    setBackgroundResource(0)
                    setTextColor(this@AccountSecureActivity.color(R.color.third_text))
                    click {
                        // wx is non-empty in this branch, so the non-null assertion holds.
                        XPopup.Builder(this@AccountSecureActivity).asCustom(UnbindPayPopup(this@AccountSecureActivity,wx!!,this@AccountSecureActivity,"wx")).show()
                    }
                }
            }
        },true)
        findViewById<SuperLayout>(R.id.slYoung).click {
            XPopup.Builder(this).asCustom(ResetChildPswPopup(this,this)).show()
        }

        findViewById<SuperLayout>(R.id.slRealAuth).click {
            // Opens RealAuthActivity whether or not the user is already verified.
            startActivity(Intent(this, RealAuthActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    override fun initData() {
        // Ties the loading popup to userVM.thirdBindResult; success needs no handler here.
        loadingPopupView.observeState(this, userVM.thirdBindResult)
    }
}
