/*
 * Shows the user's wallet: the balance, the gold and diamond counts, and whether WeChat and Alipay
 * are bound, with links to recharge, cash out and the account details. Both initView and initData
 * observe AppVM.walletInfoData, and AppVM.getWalletInfo() is called only after both observers are
 * registered. The initView observer sets the two bind flags, rewires the bind and unbind clicks,
 * and repaints both chips. The initData observer fills in the amounts and gives the cash-out
 * button the latest WalletInfo.
 */
package com.jalbetia.laiyiju.act.my

import android.content.Intent
import android.graphics.Color
import android.widget.TextView
import androidx.lifecycle.Observer
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.color
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.sizeSpan
import com.lxj.androidktx.core.toBundle
import com.lxj.androidktx.share.LoginData
import com.lxj.androidktx.share.Share
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.androidktx.widget.SuperLayout
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.BaseTitleActivity
import com.jalbetia.laiyiju.act.cashout.CashoutActivity
import com.jalbetia.laiyiju.pop.UnbindPayPopup
import com.jalbetia.laiyiju.vm.AppVM
import com.jalbetia.laiyiju.vm.UserVM
import com.jalbetia.laiyiju.vm.WalletInfo
import com.jalbetia.laiyiju.vm.WalletVM

/**
 * 钱包
 */
class WalletActivity : BaseTitleActivity() {

    val walletVM by lazy { getVM(WalletVM::class.java) }
    val userVM by lazy { getVM(UserVM::class.java) }
    val loadingPopupView: LoadingPopupView by lazy {
        XPopup.Builder(this).dismissOnTouchOutside(false).asLoading("")
    }


    /**
     * Set on every walletInfoData emission and read by the click handlers and the update methods,
     * so they hold the state of the last emission.
     */
    var bindAliPay = false
    var bindWeChat = false

    override fun getBodyLayout() = R.layout.activity_wallet
    /**
     * The title bar's right text opens the account detail list.
     */
    override fun onRightClick() {
        super.onRightClick()
        startActivity(Intent(this, AccountDetailActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }

    override fun initView() {
        super.initView()
        setupTitleBar("钱包", rightText = "账户明细", rightVisible = true)
        findViewById<ShapeTextView>(R.id.recharge).click {
            startActivity(Intent(this, RechargeActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        }

        // Runs on each emission and replaces both click listeners each time. Each handler captures
        // that emission's walletInfo.
        AppVM.walletInfoData.observe(this, Observer<WalletInfo> { walletInfo ->
            bindWeChat = (walletInfo.wx.isNullOrEmpty() == false)
            // A non-empty account string counts as bound. For example, zfb = "" gives bindAliPay =
            // false, so the Alipay chip shows "绑定".
            bindAliPay = (walletInfo.zfb.isNullOrEmpty() == false)
            findViewById<SuperLayout>(R.id.slWechat).rightTextView().apply {
                click {
                    if (bindWeChat.not()) {
                        // WeChat binding goes through a WeChat login. A null result does nothing,
                        // and a result is passed to userVM.bindThirdPlatform with the "wx" tag.
                        Share.wxLogin(this@WalletActivity, true, object : Share.ShareCallback {
                            override fun onComplete(data: LoginData?) {
                                if (data == null) return
                                userVM.bindThirdPlatform(data.unionid!!, "wx",
                                    data.openid!!, data.unionid ?: "")
                            }
                        })
                    }else {
                        // The WeChat unbind popup gets an empty account string, while the Alipay
                        // one gets walletInfo.zfb.
                        XPopup.Builder(this@WalletActivity).asCustom(UnbindPayPopup(this@WalletActivity, "", this@WalletActivity,"wx")).show()
                    }
                    // This repaints from the flag as it is now, not from the result of the login
                    // or popup. The flag changes only when walletInfoData emits again.
                    updateWechatBindUI()
                }
            }

            findViewById<SuperLayout>(R.id.slAlipay).rightTextView().apply {
                click {
                    if (bindAliPay.not()) {
                        startActivity(Intent(this@WalletActivity, BindPayActivity::class.java).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            // The "zfb" type extra sends BindPayActivity into Alipay binding.
                            putExtras(arrayOf("type" to "zfb").toBundle()!!)
                        })
                    } else {
                        XPopup.Builder(this@WalletActivity).asCustom(UnbindPayPopup(this@WalletActivity, walletInfo.zfb?:"", this@WalletActivity,"zfb")).show()
                    }
                    updateAlipayBindUI()
                }
            }
            updateWechatBindUI()
            updateAlipayBindUI()

        }, true)
        // Both observers already exist at this point, so the result fills the whole screen.
        AppVM.getWalletInfo()
    }

    /**
     * A bound account shows "已绑定" in white on bg_round_binded. An unbound one shows "绑定" in
     * first_text colour on bg_round_white.
     */
    fun updateWechatBindUI() {
        if (bindWeChat) {
            findViewById<SuperLayout>(R.id.slWechat).rightTextView().apply {
                text = "已绑定"
                setTextColor(Color.WHITE)
                setBackgroundResource(R.drawable.bg_round_binded)
            }
        }else {
            findViewById<SuperLayout>(R.id.slWechat).rightTextView().apply {
                text = "绑定"
                setTextColor(color(R.color.first_text))
                setBackgroundResource(R.drawable.bg_round_white)
            }
        }
    }

    /**
     * Same rule as updateWechatBindUI, applied to the Alipay row.
     */
    fun updateAlipayBindUI() {
        if (bindAliPay) {
            findViewById<SuperLayout>(R.id.slAlipay).rightTextView().apply {
                text = "已绑定"
                setTextColor(Color.WHITE)
                setBackgroundResource(R.drawable.bg_round_binded)
            }
        } else {
            findViewById<SuperLayout>(R.id.slAlipay).rightTextView().apply {
                text = "绑定"
                setTextColor(color(R.color.first_text))
                setBackgroundResource(R.drawable.bg_round_white)
            }
        }
    }

    override fun initData() {

        AppVM.walletInfoData.observe(this, Observer<WalletInfo> { walletInfo ->
            findViewById<TextView>(R.id.balance).sizeSpan("¥${walletInfo.balance}", IntRange(0, 1), 0.5f)
            findViewById<SuperLayout>(R.id.slCoin).rightTextView().apply {
                text = "${walletInfo.gold}"
            }
            findViewById<SuperLayout>(R.id.slZhuan).rightTextView().apply {
                text = "${walletInfo.getDisplayDiamond()}"
            }

            // The listener is replaced on each emission, so CashoutActivity always receives the
            // newest WalletInfo under the "wallet" key.
            findViewById<ShapeTextView>(R.id.cashout).click {
                startActivity(Intent(this@WalletActivity, CashoutActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtras(arrayOf("wallet" to walletInfo).toBundle()!!)
                })
            }
        }, true)
    }

}
