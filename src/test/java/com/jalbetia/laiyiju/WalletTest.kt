package com.jalbetia.laiyiju

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalbetia.laiyiju.Im.chat
import com.jalbetia.laiyiju.Im.main
import com.jalbetia.laiyiju.Im.next
import com.jalbetia.laiyiju.Im.open
import com.jalbetia.laiyiju.Im.close
import com.jalbetia.laiyiju.Im.name
import com.jalbetia.laiyiju.Im.row
import com.jalbetia.laiyiju.Im.type
import com.jalbetia.laiyiju.Im.v
import com.jalbetia.laiyiju.act.WebViewActivity
import com.jalbetia.laiyiju.act.cashout.*
import com.jalbetia.laiyiju.act.im.*
import com.jalbetia.laiyiju.act.my.*
import com.jalbetia.laiyiju.vm.AppVM
import com.jalbetia.laiyiju.vm.NotifyConfigVM
import com.jalbetia.laiyiju.vm.SystemVM
import com.jalbetia.laiyiju.vm.WalletVM
import com.jalbetia.laiyiju.vm.payCallbackRequest
import com.jalbetia.laiyiju.view.RechargeView
import kotlinx.coroutines.runBlocking
import com.lxj.androidktx.livedata.StateLiveData
import com.lxj.androidktx.pay.PayVM
import com.lxj.androidktx.share.Share
import com.lxj.androidktx.share.SharePlatform
import com.lxj.androidktx.widget.SuperLayout
import com.lxj.androidktx.widget.TabBar
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xxhdpi")
class WalletTest {
    private val rich = "13800000041"

    @Before
    fun server() {
        TestServer.ensure()
        SystemVM.checkOnline
        NotifyConfigVM.getNotifyConfig()
        // the pay results are sticky: a new screen would see an earlier test's payment
        PayVM.wxPayData.value = null
        PayVM.aliPayData.value = null
    }

    @After
    fun unpaid() { PayVM.testPaid = false; Im.closeAll() }

    /** Logs in as [phone] and waits for that user's wallet. */
    private fun user(phone: String) = Im.user(phone).also { id ->
        AppVM.getWalletInfo()
        waitUntil { AppVM.walletInfoData.value?.uid.toString() == id }
    }

    private fun Activity.tab(id: Int, i: Int) { v<TabBar>(id).getChildAt(i).performClick(); idle() }

    private fun right(a: Activity, id: Int) = a.v<SuperLayout>(id).rightTextView().text.toString()

    private fun refreshWallet() = AppVM.walletInfoData.value.let { w -> AppVM.getWalletInfo(); waitUntil { AppVM.walletInfoData.value !== w } }

    /** Pays RechargeActivity's [price] row on its 金币 (page 0) or 钻石 (page 1) page by [way], paid, until the wallet has the credit; answers that page. */
    private fun fund(page: Int, price: String, way: Int = R.id.slAlipay): View {
        val before = AppVM.walletInfoData.value!!.let { it.gold to it.diamond }
        val recharge = open(RechargeActivity::class.java)
        // a user reaches the 钻石 page after the 金币 page has loaded
        waitUntil { recharge.supportFragmentManager.fragments[0].requireView().findText("¥6.00").isNotEmpty() }
        recharge.tab(R.id.tabRecharge, page)
        val view = recharge.supportFragmentManager.fragments[page].requireView()
        waitUntil { view.findText(price).any { it.text == price } }
        var row: View = view.findText(price).first { it.text == price }
        while (row.parent !is RecyclerView) row = row.parent as View
        row.click(R.id.spLayout)
        view.click(way)
        PayVM.testPaid = true
        view.findText("支付  $price").first().performClick()
        waitUntil { AppVM.walletInfoData.value!!.let { it.gold to it.diamond } != before }
        PayVM.testPaid = false
        return view
    }

    /** E11: 打赏 in a one-to-one chat sends a preset amount with a message; the packet shows in both chats. */
    @Test
    fun redPacketToFriend() {
        val b = user("13640002001")
        user("13640002002")
        fund(1, "¥6.00")
        val chat = chat(b)
        waitUntil { chat.titleView.text == name("13640002001") }
        chat.tab(R.id.tabbar, 4)
        chat.row("6钻石").performClick()
        val send = next(DaShangActivity::class.java)
        assertEquals("6", send.v<EditText>(R.id.etNum).text.toString())
        assertEquals(View.GONE, send.v<View>(R.id.llCount).visibility)
        send.type(R.id.etText, "生日快乐")
        send.click(R.id.btnSend)
        waitUntil { lastToast() == "发送成功" && send.isFinishing }
        waitUntil { chat.shows("生日快乐") }
    }

    /** E11 rules: malformed, zero and three-decimal amounts, a group count, and a balance too low, which offers the recharge popup. */
    @Test
    fun redPacketChecks() {
        user("13640002101")
        val b = Im.imUser("E11乙")
        val g = Im.group("E11群", b)
        val chat = chat(g, false)
        waitUntil { chat.titleView.text == "E11群" }
        chat.tab(R.id.tabbar, 3)
        chat.row("自定义").performClick()
        val send = next(DaShangActivity::class.java)
        waitUntil { send.v<EditText>(R.id.etCount).hint == "本群共2人" }
        assertEquals("", send.v<EditText>(R.id.etNum).text.toString())
        for ((num, msg) in listOf("" to "数字格式错误", "0" to "数量必须大于0", "1.234" to "最多只能输入2位小数", "1.5" to "个数必须大于0")) {
            send.type(R.id.etNum, num)
            send.click(R.id.btnSend)
            assertEquals(msg, lastToast())
        }
        send.type(R.id.etCount, "2")
        send.click(R.id.btnSend)
        assertEquals("余额不足，请先充值", lastToast())
        waitUntil { send.shows("支付方式") && send.shows("60.00") }
    }

    /** E11 group, E12 and E13: a group packet (of an amount in cents) is claimed by a member, who sees it on the result page and in the history; the sender's history counts it. */
    @Test
    fun groupRedPacketClaimAndHistory() {
        val b = user("13640002201")
        user("13640002202")
        fund(1, "¥6.00")
        val g = Im.group("E12群", b)
        val chat = chat(g, false)
        waitUntil { chat.titleView.text == "E12群" }
        chat.tab(R.id.tabbar, 3)
        chat.row("自定义").performClick()
        val send = next(DaShangActivity::class.java)
        send.type(R.id.etNum, "0.53")
        send.type(R.id.etCount, "1")
        send.click(R.id.tv2)
        send.type(R.id.etText, "群红包")
        send.click(R.id.btnSend)
        waitUntil { lastToast() == "发送成功" }
        waitUntil { chat.shows("群红包") }
        close(chat)
        user("13640002201")
        val mine = chat(g, false)
        waitUntil { mine.shows("群红包") }
        mine.window.decorView.findText("群红包").first().performClick(); idle()
        assertTrue(mine.shows(name("13640002202")) && mine.shows("0.53"))
        mine.tap("领取")
        waitUntil { lastToast() == "领取成功" }
        waitUntil { mine.shows("我领取了红包") }
        mine.window.decorView.findText("群红包").first().performClick(); idle()
        val result = next(DaShangResultActivity::class.java)
        waitUntil { result.shows("领取1/1个红包") && result.shows(name("13640002201")) }
        assertTrue(result.shows("0.53钻石"))
        result.click(R.id.tvRight)
        val history = next(DaShangDetailActivity::class.java)
        waitUntil { history.shows("共1个红包") && history.shows(name("13640002202")) }
        history.click(R.id.tvYear)
        Im.all(history.window.decorView, NumberPicker::class.java).first().value = Calendar.getInstance().get(Calendar.YEAR) - 1
        history.tap("确定")
        waitUntil { history.shows("共0个红包") }
        assertFalse(history.shows(name("13640002202")))
        user("13640002202")
        val sent = open(DaShangDetailActivity::class.java)
        waitUntil { sent.shows("个红包") && sent.redPkgVM.listData.state.value != StateLiveData.State.Loading }
        sent.click(R.id.tvSend)
        waitUntil { sent.shows("发出") && sent.v<RecyclerView>(R.id.recyclerView).adapter!!.itemCount >= 1 }
    }

    /** E14 and E15: each gift sent in a one-to-one chat is claimed by the receiver on its own, and shows in the storeroom's gift records; too little gold is refused. */
    @Test
    fun giftInChat() {
        val a = user("13640002302")
        fund(0, "¥6.00")
        val b = user("13640002301")
        val poor = chat(a)
        waitUntil { poor.titleView.text == name("13640002302") }
        poor.tab(R.id.tabbar, 2)
        waitUntil { poor.shows("小红花") }
        poor.row("小红花").performClick(); idle()
        poor.tap("赠送")
        assertEquals("金币不足，请先充值金币", lastToast())
        close(poor)
        user("13640002302")
        val chat = chat(b)
        waitUntil { chat.titleView.text == name("13640002301") }
        chat.tab(R.id.tabbar, 2)
        waitUntil { chat.shows("棒棒糖") }
        chat.row("棒棒糖").performClick(); idle()
        chat.tap("赠送")
        waitUntil { lastToast() == "赠送成功" }
        waitUntil { chat.shows("送出一个 棒棒糖") }
        ShadowToast.reset()
        chat.tap("赠送")
        waitUntil { lastToast() == "赠送成功" }
        close(chat)
        user("13640002301")
        val got = chat(a)
        waitUntil { got.shows("送来一个 棒棒糖") }
        got.row("送来一个 棒棒糖").findViewById<View>(R.id.llGift).performClick(); idle()
        assertTrue(got.shows(name("13640002302") + " 送出一个"))
        got.tap("领取礼物")
        waitUntil { lastToast() == "领取成功" && got.shows("我领取了礼物") }
        // the other gift's popup waits for its own claim
        var other: View = got.window.decorView.findText("送来一个 棒棒糖").last()
        while (other.parent !is RecyclerView) other = other.parent as View
        other.findViewById<View>(R.id.llGift).performClick(); idle(500)
        assertTrue(got.shows("领取礼物"))
        val store = open(KuFangActivity::class.java)
        waitUntil { store.shows("棒棒糖") && store.shows("新人头像框") }
        store.tab(R.id.tabbar, 1)
        waitUntil { store.shows("收到 ${name("13640002302")} 1个棒棒糖") }
    }

    /** F1, F2 and F4: the wallet shows the balances; the recharge screen pays gold with 小青桔 (done by the server), which the wallet and account detail show; an unpaid WeChat Pay credits nothing. */
    @Test
    fun walletRechargeAndDetail() {
        user(rich)
        val main = main(3)
        main.tap("钱包")
        val wallet = next(WalletActivity::class.java)
        waitUntil { right(wallet, R.id.slCoin).isNotEmpty() && wallet.v<TextView>(R.id.balance).text.startsWith("¥") }
        val gold = right(wallet, R.id.slCoin).toInt()
        wallet.tap("充值")
        val recharge = next(RechargeActivity::class.java)
        waitUntil { recharge.shows("60.00") && recharge.shows("¥6.00") }
        recharge.click(R.id.slBalance)
        assertTrue(recharge.shows("支付  7.50个小青橘"))
        recharge.tap("支付  7.50个小青橘")
        waitUntil { lastToast() == "支付成功" }
        waitUntil { right(wallet, R.id.slCoin) == "${gold + 60}" }
        recharge.click(R.id.slWechat)
        val toasts = ShadowToast.shownToastCount()
        recharge.tap("支付  ¥6.00")
        waitUntil { PayVM.wxPayData.value?.code == -1 }
        idle(800)
        assertEquals(toasts, ShadowToast.shownToastCount())
        refreshWallet()
        assertEquals("${gold + 60}", right(wallet, R.id.slCoin))
        wallet.click(R.id.tbRightText)
        val detail = next(AccountDetailActivity::class.java)
        waitUntil { detail.shows("充值金币") && detail.shows("+60") }
        detail.tab(R.id.tabAccount, 2)
        waitUntil { detail.shows("-8") }
    }

    /** F2 paid: a new user's ¥12 of gold by WeChat and ¥68 of diamonds by Alipay are reported to the server, which credits them once; the 钻石 page lists diamond prices. */
    @Test
    fun paidRecharge() {
        user("13640002401")
        val wallet = open(WalletActivity::class.java)
        fund(0, "¥12.00", R.id.slWechat)
        val diamonds = fund(1, "¥68.00")
        assertTrue(diamonds.findText("¥648.00").isNotEmpty() && diamonds.findText("¥12.00").isEmpty())
        waitUntil { right(wallet, R.id.slCoin) == "120" && right(wallet, R.id.slZhuan) == "680.0" }
        runBlocking { payCallbackRequest(Im.all(diamonds, RechargeView::class.java)[0].walletVM.rechargeResult.value!!, "zfb") }
        refreshWallet()
        assertEquals("680.0", right(wallet, R.id.slZhuan))
        wallet.click(R.id.tbRightText)
        val detail = next(AccountDetailActivity::class.java)
        waitUntil { detail.shows("充值金币") && detail.shows("+120") }
        detail.tab(R.id.tabAccount, 1)
        waitUntil { detail.shows("充值钻石") }
    }

    /** F3: cash-out checks the amount and the way (a decimal amount is refused by the server), sends the request, shows the progress and the record; an unbound way is refused by the server. */
    @Test
    fun cashOut() {
        user(rich)
        WalletVM().bindAccount("钱多多", "qdd@example.com", "zfb")
        waitUntil { AppVM.walletInfoData.value?.zfb == "qdd@example.com" }
        val wallet = open(WalletActivity::class.java)
        waitUntil { AppVM.walletInfoData.value?.zfb == "qdd@example.com" }
        wallet.tap("提现")
        val out = next(CashoutActivity::class.java)
        assertTrue(out.shows("我的小青桔："))
        out.click(R.id.tvAll)
        assertTrue(out.v<EditText>(R.id.etMoney).text.isNotEmpty())
        out.type(R.id.etMoney, "50")
        out.click(R.id.tvSubmit)
        assertEquals("最低提现金额为100元", lastToast())
        out.type(R.id.etMoney, "100")
        out.click(R.id.tvSubmit)
        assertEquals("请选择提现方式", lastToast())
        out.click(R.id.slWechat)
        out.click(R.id.tvSubmit)
        waitUntil { lastToast() == "请先绑定微信" }
        out.click(R.id.slAlipay)
        out.type(R.id.etMoney, "120.5")
        out.click(R.id.tvSubmit)
        waitUntil { lastToast() == "请输入正确的金额" }
        out.type(R.id.etMoney, "100")
        out.click(R.id.tvSubmit)
        waitUntil { lastToast() == "提交成功" }
        val progress = next(CashoutResultActivity::class.java)
        waitUntil { progress.shows("100元提现申请已提交") && progress.shows("支付宝到账") }
        out.tap("提现记录")
        val records = next(CashoutRecordActivity::class.java)
        waitUntil { records.shows("提现100元") }
    }

    /** F5: a non-member sees the plans and the tip; paying by Alipay answers unpaid unless paid, and a paid 黄金 order makes the user a member, which My shows; youth mode blocks the screen. */
    @Test
    fun buyVip() {
        user("13640002501")
        val main = main(3)
        main.click(R.id.llMember)
        val vip = next(BuyVIPActivity::class.java)
        waitUntil { vip.shows("开通游戏社区VIP") && vip.shows("支付 ¥15.0") }
        vip.click(R.id.llHuangJin)
        assertFalse(vip.shows("支付 ¥15.0"))
        vip.click(R.id.slAlipay)
        vip.click(R.id.btnPay)
        waitUntil { PayVM.aliPayData.value?.code == -1 }
        PayVM.testPaid = true
        vip.click(R.id.btnPay)
        waitUntil { lastToast() == "支付成功" && main.shows("已开通") }
        assertEquals(2, AppVM.userData.value!!.nMemberType)
        AppVM.userData.value = AppVM.userData.value!!.also { it.nYouthModel = 1 }
        waitUntil { vip.shows("青少年模式已开启") }
    }

    /** F6: the storeroom lists the props a new user has and an empty gift record. */
    @Test
    fun storeroom() {
        user("13640002601")
        val main = main(3)
        main.tap("库房")
        val store = next(KuFangActivity::class.java)
        waitUntil { store.shows("新人头像框") && store.shows("新手勋章") }
        assertTrue(store.shows("x1"))
    }

    /** F8 and F9: 签到 opens the H5 page with the token; 邀请好友 shares the invite link through the share service. */
    @Test
    fun h5AndInvite() {
        val me = user("13640002701")
        val main = main(3)
        main.tap("签到")
        val web = next(WebViewActivity::class.java)
        val url = web.intent.getStringExtra("url")!!
        assertTrue(url.startsWith("https://h5.app.example/static/checkin.html?hideNav=yes&token="))
        Share.lastShare = null
        main.tap("邀请好友")
        main.row("朋友圈").performClick()
        waitUntil { Share.lastShare != null }
        assertEquals(SharePlatform.WxCircle, Share.lastShare!![0])
        assertTrue(Share.lastShare!![1].toString().endsWith("action=addFriend&uid=$me"))
        assertEquals(name("13640002701") + "等你来一局", Share.lastShare!![2])
    }
}
