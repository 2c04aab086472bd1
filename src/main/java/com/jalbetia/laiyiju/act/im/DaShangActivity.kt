/*
 * Lets the user send diamonds either to one person or, when the inGroup extra is true, into a
 * group split across a chosen count of packets. The send button checks the typed amount, the count
 * and the wallet balance, then calls RedPkgVM.sendToPerson or sendToGroup. initData loads the
 * wallet and, in group mode, the group info. It also watches sendResult, so a successful send
 * posts an ImDiamondData event, shows a toast and closes the screen. The tab choice in cls is sent
 * only with group sends.
 */
package com.jalbetia.laiyiju.act.im

import android.content.Intent
import android.graphics.Color
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.base.AdaptActivity
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.visible
import com.lxj.androidktx.widget.ShapeLinearLayout
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.xpopup.XPopup
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.global.EventAction
import com.jalbetia.laiyiju.pop.RechargePopup
import com.jalbetia.laiyiju.vm.AppVM
import com.jalbetia.laiyiju.vm.RedPkgVM
import com.jalbetia.laiyiju.vm.custommsg.ImDiamondData
import com.jalbetia.laiyiju.vm.im.GroupVM

class DaShangActivity : AdaptActivity() {
    /**
     * Defaults to false when the extra is absent. It decides both which rows are shown and which
     * send call is used.
     */
    val inGroup by lazy { intent.getBooleanExtra("inGroup", false) }
    val targetId by lazy { intent.getStringExtra("targetId") }
    val num by lazy { intent.getStringExtra("num") }
    val redPkgVM by lazy { getVM(RedPkgVM::class.java) }
    val groupVM by lazy { getVM(GroupVM::class.java) }
    val loadingPopupView by lazy {
        XPopup.Builder(this)
            .dismissOnTouchOutside(false)
            .asLoading("")
    }

    override fun getLayoutId() = R.layout.activity_dashang

    /**
     * Holds the selected tab as "1" or "2". It starts at "1", changes on the tv1 and tv2 clicks
     * and is passed to sendToGroup.
     */
    var cls ="1"

    override fun initView() {
        if (inGroup) {
            findViewById<ShapeLinearLayout>(R.id.llCount).visible()
            findViewById<LinearLayout>(R.id.llTab).visible()
        } else {
            findViewById<ShapeLinearLayout>(R.id.llCount).gone()
            findViewById<LinearLayout>(R.id.llTab).gone()
        }

        findViewById<ImageView>(R.id.ivBack).click { finish() }
        findViewById<TextView>(R.id.tvRight).click {
            val intent = Intent(this, DaShangDetailActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }

        // The amount field is prefilled with the num extra unless that extra is "0".
        if (num != "0"){
            findViewById<EditText>(R.id.etNum).setText(num)
        }
        findViewById<ShapeTextView>(R.id.btnSend).click {
            val numText = findViewById<EditText>(R.id.etNum).text.toString().trim()
            // This local num hides the lazy num extra for the rest of the click handler.
            val num = numText.toFloatOrNull()
            val text = findViewById<EditText>(R.id.etText).text.toString().trim()
            if (num == null) {
                ToastUtils.showShort("数字格式错误")
                return@click
            }
            if (num <= 0) {
                ToastUtils.showShort("数量必须大于0")
                return@click
            }
            // Limits the fraction to two digits. For example, "1.234" gives decimals "234" (length
            // 3) and is rejected, while "5." skips the check because it ends with the dot.
            if (numText.contains(".") && !numText.endsWith(".")) {
                val decimals = numText.substring(numText.indexOf(".") + 1)
                if (decimals.length > 2) {
                    ToastUtils.showShort("最多只能输入2位小数")
                    return@click
                }
            }
            // Falls back to 0 when wallet info has not loaded yet, so any positive amount fails
            // the balance check and opens the recharge popup.
            val totalDiamond = AppVM.walletInfoData.value?.getDisplayDiamond() ?: 0f

            if (inGroup) {
                val count = findViewById<EditText>(R.id.etCount).text.toString().trim().toIntOrNull()
                if (count == null || count < 1) {
                    ToastUtils.showShort("个数必须大于0")
                    return@click
                }
                // The group total is amount times count. For example, 1.5 with count 4 needs a
                // balance of at least 6.
                if (totalDiamond < num * count) {
                    ToastUtils.showShort("余额不足，请先充值")
                    showRechargePopup()
                    return@click
                }
                loadingPopupView.setTitle("正在送出")
                redPkgVM.sendToGroup(num, text, count.toString(), cls)
            } else {
                if (totalDiamond < num) {
                    ToastUtils.showShort("余额不足，请先充值")
                    showRechargePopup()
                    return@click
                }
                loadingPopupView.setTitle("正在送出")
                redPkgVM.sendToPerson(num, text, targetId)
            }

        }
        findViewById<TextView>(R.id.tv1).click {
            cls = "1"
            setupTab()
        }
        findViewById<TextView>(R.id.tv2).click {
            cls = "2"
            setupTab()
        }
        // Paints the tabs once for the default cls "1" before any click.
        setupTab()
    }

    /**
     * The selected tab gets red text and the rounded white background. The other tab gets white
     * text, and background resource 0 clears its background.
     */
    fun setupTab(){
        findViewById<TextView>(R.id.tv1).setTextColor(if (cls == "1"){ Color.parseColor("#EC4A4A")}else{Color.parseColor("#ffffff")})
        findViewById<TextView>(R.id.tv1).setBackgroundResource(if (cls == "1"){
            R.drawable.bg_white_round30
        }else{
            0
        })

        findViewById<TextView>(R.id.tv2).setTextColor(if (cls == "2"){Color.parseColor("#EC4A4A")}else{Color.parseColor("#ffffff")})
        findViewById<TextView>(R.id.tv2).setBackgroundResource(if (cls == "2"){
            R.drawable.bg_white_round30
        }else{
            0
        })
    }

    fun showRechargePopup() {
        XPopup.Builder(this)
            .asCustom(RechargePopup(this, "diamond"))
            .show()
    }

    override fun initData() {
        // Requests fresh wallet data. The send button reads AppVM.walletInfoData at click time,
        // not here.
        AppVM.getWalletInfo()
        // On success, the event is built from the result's desc, amount and id together with the
        // current user's photo, display name and id. AppVM.userData must already hold a value, or
        // the !! throws.
        loadingPopupView.observeState(this, redPkgVM.sendResult, onSuccess = {
            redPkgVM.sendResult.value?.let {result ->
                val me = AppVM.userData.value!!
                //通过事件总线通知已发送的打赏消息
                LiveEventBus.get<Any>(EventAction.SendDiamond).post(
                    ImDiamondData(
                        result.desc,
                        result.amount,
                        result.id.toString(),
                        me.sPhoto.toString(),
                        me.getDisplayName().toString(),
                        me.id.toString(),
                        ))

                ToastUtils.showShort("发送成功")
                finish()
            }
        })
        if (inGroup){
            // The observer is registered before getGroupInfo is called. It sets the count field's
            // hint from the group's memberCount.
            loadingPopupView.observeState(this, groupVM.groupInfo, onSuccess = {
                findViewById<EditText>(R.id.etCount).hint="本群共${groupVM.groupInfo.value!!.memberCount}人"
            })
            groupVM.getGroupInfo(targetId)
        }
    }
}
