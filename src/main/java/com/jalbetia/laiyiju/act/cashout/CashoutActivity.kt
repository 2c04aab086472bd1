/*
 * Withdrawal screen that converts a wallet balance to an amount, lets the user pick one of two
 * payout methods, and submits a request. The WalletInfo comes from the launching intent. initView
 * computes the converted amount and wires the method toggles, the "all" button and submit
 * validation. initData observes CashoutVM's result, opening the result screen on success and
 * toasting the error message otherwise.
 */
package com.jalbetia.laiyiju.act.cashout

import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.NumberUtils
import com.blankj.utilcode.util.ToastUtils
import com.lxj.androidktx.base.AdaptActivity
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.startActivity
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.androidktx.widget.SuperLayout
import com.lxj.statelayout.StateLayout
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.vm.CashoutVM
import com.jalbetia.laiyiju.vm.WalletInfo
import java.math.BigDecimal

class CashoutActivity : AdaptActivity() {
    /**
     * The extra must be present and be a WalletInfo, or the cast fails on first access in
     * initView.
     */
    val walletInfo by lazy { intent.getSerializableExtra("wallet") as WalletInfo }
    /**
     * Holds the converted balance, set once in initView and reused by the "all" button.
     */
    var num = BigDecimal(0)
    val cashoutVM by lazy { getVM<CashoutVM>() }
    /**
     * Stays empty until a method row is tapped, then is "wx" or "zfb".
     */
    var way = ""

    override fun getLayoutId() = R.layout.activity_cashout

    override fun initView() {
        findViewById<ImageView>(R.id.back).click {
            finish()
        }
        findViewById<TextView>(R.id.balance).text =
            "我的小青桔：${walletInfo.balance}（兑换率：1小青桔=0.8元）"
        // A null balance counts as 0. For example, a balance of 250 gives about 200, shown as
        // "¥200.00".
        num = BigDecimal(walletInfo.balance ?: 0).multiply(BigDecimal(0.8))
        findViewById<TextView>(R.id.rmb).text = "¥" + NumberUtils.format(num.toFloat(), 2)
        findViewById<TextView>(R.id.tvCashoutRecord)
            .click {
                startActivity<CashoutRecordActivity> {}
            }
        // Neither way shows selected until one is tapped.
        findViewById<SuperLayout>(R.id.slWechat)
            .setup(rightImg = R.mipmap.weixuanzhong_icon)
        findViewById<SuperLayout>(R.id.slAlipay)
            .setup(rightImg = R.mipmap.weixuanzhong_icon)
        // Each click marks its own row selected and the other unselected, so at most one method
        // ever shows as chosen.
        findViewById<SuperLayout>(R.id.slWechat)
            .click {
                way = "wx"
                findViewById<SuperLayout>(R.id.slWechat)
                    .setup(rightImg = R.mipmap.xuanzhong_icon)
                findViewById<SuperLayout>(R.id.slAlipay)
                    .setup(rightImg = R.mipmap.weixuanzhong_icon)
            }
        findViewById<SuperLayout>(R.id.slAlipay)
            .click {
                way = "zfb"
                findViewById<SuperLayout>(R.id.slAlipay)
                    .setup(rightImg = R.mipmap.xuanzhong_icon)
                findViewById<SuperLayout>(R.id.slWechat)
                    .setup(rightImg = R.mipmap.weixuanzhong_icon)
            }
        findViewById<TextView>(R.id.tvAll).click {
            // Fills the field with the converted amount rounded to whole units, e.g. 200.0 becomes
            // "200".
            findViewById<EditText>(R.id.etMoney).setText("${NumberUtils.format( num.toFloat(), 0)}")
        }
        findViewById<ShapeTextView>(R.id.tvSubmit).click{
            val money = findViewById<EditText>(R.id.etMoney).text.toString()
            // An empty field returns silently, while the minimum-amount and method checks below
            // each show a toast.
            if(money.isEmpty()){
                return@click
            }
            if(money.toDouble()<100){
                ToastUtils.showShort("最低提现金额为100元")
                return@click
            }
            if(way.isEmpty()){
                ToastUtils.showShort("请选择提现方式")
                return@click
            }

            // The chosen method is sent as "1" for "wx" and "2" otherwise.
            cashoutVM.reqCashOut(money,if(way=="wx") "1" else "2")
        }
    }

    override fun initData() {
        // The request's progress and outcome are shown through the submitState layout.
        findViewById<StateLayout>(R.id.submitState).observeState(this, cashoutVM.reqCashOutResult, onSuccess = {
            ToastUtils.showShort("提交成功")
            startActivity<CashoutResultActivity> {  }
        }, onError = {
            ToastUtils.showShort(cashoutVM.reqCashOutResult.errMsg)
        })
    }
}
