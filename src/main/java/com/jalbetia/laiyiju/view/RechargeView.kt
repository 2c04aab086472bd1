/*
 * Builds a recharge panel that lists gold or diamond price tiers, lets the user pick one tier and
 * one of three payment ways, and starts a recharge through the activity's WalletVM. The
 * constructor inflates the layout and wires the clicks. 600 ms later initData attaches LiveData
 * observers; the exchange-rate observer calls loadPrices, and the list reply becomes rows through
 * setupPrice. The fields select, info and way hold the current choice, and updateWay redraws the
 * way marks and the pay label from them. The recharge result then drives the WeChat or Alipay
 * call, whose success passes that result to payCallbackRequest and refreshes the wallet.
 */
package com.jalbetia.laiyiju.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NumberUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.clickSpan
import com.lxj.androidktx.core.color
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.pay.PayVM
import com.lxj.androidktx.widget.ShapeFrameLayout
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.androidktx.widget.SuperLayout
import com.lxj.statelayout.StateLayout
import com.lxj.xpopup.XPopup
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.im.ChatActivity
import com.jalbetia.laiyiju.vm.AppVM
import com.jalbetia.laiyiju.vm.SystemVM
import com.jalbetia.laiyiju.vm.WalletVM
import com.jalbetia.laiyiju.vm.WxPayParam
import com.jalbetia.laiyiju.vm.payCallbackRequest
import java.math.BigDecimal
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class RechargeView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0):FrameLayout(context,attributeSet,defStyleAttr) {
    var rv: RecyclerView
    /**
     * Position of the highlighted row in list; setupPrice and the row click set it, and info
     * follows it.
     */
    var select = 0
    var green = Color.parseColor("#43CC8C")
    /**
     * Units of the current type per displayed yuan, read from SystemVM; it stays zero until
     * loadPrices runs, and the type setter reads zero as nothing loaded yet.
     */
    var ratio = BigDecimal.ZERO
    /**
     * The context must be a FragmentActivity; the cast fails otherwise.
     */
    val walletVM by lazy { (context as FragmentActivity).getVM(WalletVM::class.java) }
    var type: String = "gold"
        set(value) {
            field = value
            // A type set after the data loaded for the old one (a page shown later) loads its own
            // ratio and list; until they arrive the rows are redrawn with the other icon.
            if(ratio.signum() != 0) loadPrices()
            setupPrice()
        }
    // "wx" = WeChat Pay, "zfb" = Alipay, "xqj" = wallet balance
    var way = "wx"
    /**
     * The chosen tier; it is null until the first list arrives, and the pay button refuses to act
     * while it is null.
     */
    var info: RechargeInfo? = null

    /**
     * Shown and hidden by observeState around walletVM.rechargeResult in initData.
     */
    val loadingPopupView by lazy { XPopup.Builder(context).asLoading("正在支付") }
    /**
     * Called after a WeChat or Alipay success; the balance path only shows a toast and refreshes
     * the wallet.
     */
    var onSuccess: (()->Unit)? = null
    init {
        FrameLayout.inflate(context, R.layout.layout_recharge,this)
        val activity = context as FragmentActivity
        rv = findViewById(R.id.rvPrice)
        // With no item animator, the full redraw on every row click does not animate the changes.
        rv.itemAnimator = null
        val kefu = findViewById<TextView>(R.id.kefu)
        // Characters 12 to 16 of the label open a chat with the first entry of SystemVM.kefuIds; a
        // null or empty list only shows a toast.
        kefu.clickSpan(range = 12..16, color = color(R.color.colorPrimary)){
            if(SystemVM.kefuIds.value.isNullOrEmpty()){
                ToastUtils.showShort("客服为空")
               return@clickSpan
            }
            ChatActivity.start(SystemVM.kefuIds.value!![0],true)
        }
        val slWechat = findViewById<SuperLayout>(R.id.slWechat)
        slWechat.click {
            way = "wx"
            updateWay()

        }
        val slAlipay = findViewById<SuperLayout>(R.id.slAlipay)
        slAlipay.click {
            way = "zfb"
            updateWay()

        }
        val slBalance = findViewById<SuperLayout>(R.id.slBalance)
        slBalance.click {
            way = "xqj"
            updateWay()

        }
        // Marks WeChat at start; info is still null, so the button text stays as laid out.
        updateWay()
        val btnPay = findViewById<ShapeTextView>(R.id.btnPay)
        btnPay.click {
            if(info == null){
                ToastUtils.showShort("请选择价格")
                return@click
            }
            // Checked for every way, not only balance: without this ratio no payment starts.
            var qingjuRatio = SystemVM.getCnyToQingJu()
            if(qingjuRatio == null){
                ToastUtils.showShort("兑换比例加载失败，请退出当前界面重试")
                return@click
            }
            // recharge type: "1" gold, "2" diamond; pay way: "1" WeChat, "2" Alipay, "3" balance
            walletVM.recharge(info!!.num.toFloat(),
                if(way == "xqj") {
                    // Balance payments send the price times the ratio, while WeChat and Alipay
                    // send the price unchanged.
                    BigDecimal(info!!.price).multiply(qingjuRatio)
                } else {
                    BigDecimal(info!!.price)
                },
                if(type == "gold") "1" else "2",
                when(way){
                    "wx"-> "1"
                    "zfb"-> "2"
                    else-> "3"
                }
            )
        }
        // Observers are attached only after this delay, so a type set right after construction is
        // already in place when loadPrices first runs.
        postDelayed(
            {initData()},600
        )
    }

    /**
     * Fills info and the pay label from select, then rebinds the adapter over list; with an empty
     * list it does nothing and leaves info as it was.
     */
    fun setupPrice() {
        if(list.isEmpty()){
            return
        }
        // select is kept across list reloads; a shorter new list starts again at its first row.
        if (select >= list.size) select = 0
        info = list.get(select)
        updateWay()
        rv.vertical(2).bindData(
            list,R.layout.adapter_recharge_price){ holder, item: RechargeInfo, pos ->
            val parent = holder.itemView as ShapeFrameLayout
            // Only the row at select gets the green stroke, fill and text; the others stay grey on
            // white.
            parent.setStroke(if(select == pos) green else Color.parseColor("#ECECEC"))
            parent.setSolid(Color.parseColor(if(select == pos) "#DCF8EB" else "#ffffff"))
            val spLayout = holder.getView<SuperLayout>(R.id.spLayout)
            spLayout.leftImageView().setImageResource(
                if(type == "gold")  R.mipmap.jinbi_icon else R.mipmap.zhuanshi_icon
            )
            spLayout.leftTextView().setTextColor(if(select == pos) green else Color.parseColor("#111111"))
            spLayout.rightTextView().setTextColor(if(select == pos) green else Color.parseColor("#999999"))
            // num is shown with two decimals, and price is divided by 100 for the yuan label, so a
            // price of 600 shows as ¥6.00.
            spLayout.leftTextView().text = NumberUtils.format(item.num.toFloat(),2)
            spLayout.rightTextView().text = "¥"+NumberUtils.format(item.price/100f,2)

            // A click redraws every row so the old highlight clears, then moves info and the pay
            // label to this item.
            spLayout.click {
                select = pos
                rv.adapter?.notifyDataSetChanged()
                info = item
                updateWay()
            }
        }
    }

    /**
     * Clears all three marks first so that only the chosen way stays marked; an unknown way leaves
     * all three clear and the label unchanged.
     */
    fun updateWay() {
        val slWechat = findViewById<SuperLayout>(R.id.slWechat)
        slWechat.rightImageView().setImageResource(R.mipmap.weixuanzhong_icon)
        val slAlipay = findViewById<SuperLayout>(R.id.slAlipay)
        slAlipay.rightImageView().setImageResource(R.mipmap.weixuanzhong_icon)
        val slBalance = findViewById<SuperLayout>(R.id.slBalance)
        slBalance.rightImageView().setImageResource(R.mipmap.weixuanzhong_icon)
        when(way){
            "wx"->{
                slWechat.rightImageView().setImageResource(R.mipmap.xuanzhong_icon)
                if(info != null)findViewById<ShapeTextView>(R.id.btnPay).text = "支付  ¥"+NumberUtils.format(info!!.price/100f,2)
            }
            "zfb"->{
                slAlipay.rightImageView().setImageResource(R.mipmap.xuanzhong_icon)
                if(info != null)findViewById<ShapeTextView>(R.id.btnPay).text = "支付  ¥"+NumberUtils.format(info!!.price/100f,2)
            }
            "xqj"->{
                slBalance.rightImageView().setImageResource(R.mipmap.xuanzhong_icon)
                // For balance the label shows price/100 times this ratio: a price of 1000 and a
                // ratio of 2 give 20.00 before the unit suffix.
                var qingjuRatio = SystemVM.getCnyToQingJu()
                if(info != null)findViewById<ShapeTextView>(R.id.btnPay).text = "支付  "+NumberUtils.format(
                    BigDecimal(info!!.price.toDouble()/100f).multiply(qingjuRatio!!).toFloat(),2
                )+"个小青橘"
            }
        }
    }

    /**
     * Sets ratio before requesting the list, because the list observers multiply each price by it.
     */
    fun loadPrices() {
        ratio = if(type == "gold") SystemVM.getCnyToGold() else SystemVM.getCnyToDiamond()
        LogUtils.d("ratio: $ratio")
        if(type == "gold") walletVM.getGoldRechargeList() else walletVM.getDiamondRechargeList()
    }

    /**
     * Rows for the current type, rebuilt by the list observers; setupPrice checks select against
     * its size.
     */
    var list: List<RechargeInfo> = emptyList()
    fun initData() {
        AppVM.walletInfoData.observe(context as FragmentActivity, Observer {
            // Shows the wallet balance, or 0 when the data or its balance is null.
            findViewById<SuperLayout>(R.id.slBalance).rightTextView().text = "可用小青桔${it?.balance?:0}"
        }, true)
        PayVM.aliPayData.observe(context as FragmentActivity, Observer {
            // Only a non-null success result acts; other results are ignored.
            if(it != null && it.isSuccess){
                ToastUtils.showShort("支付成功")
                // The payment is reported, then the wallet refreshed; onSuccess runs 600 ms after the success toast.
                postDelayed(
                    {
                        GlobalScope.launch { walletVM.rechargeResult.value?.let { payCallbackRequest(it, "zfb") }; AppVM.getWalletInfo() }
                        onSuccess?.invoke()
                    },600
                )
            }
        })
        PayVM.wxPayData.observe(context as FragmentActivity, Observer {
            if(it != null && it.isSuccess){
                ToastUtils.showShort("支付成功")
                postDelayed(
                    {
                        GlobalScope.launch { walletVM.rechargeResult.value?.let { payCallbackRequest(it, "wx") }; AppVM.getWalletInfo() }
                        onSuccess?.invoke()
                    },600
                )
            }
        })
        // Requests the rates; the observer below reveals the content, labels the balance rate and
        // loads the price list.
        SystemVM.getConvert()
        SystemVM.convertData.observe(context as FragmentActivity, Observer {
            findViewById<StateLayout>(R.id.stateLayout).showContent()
            findViewById<SuperLayout>(R.id.slBalance).leftSubTextView().text  = "${SystemVM.getCnyToQingJu()}小青橘=1元"
            loadPrices()
        },true)
        // observeState shows loadingPopupView around the recharge call; on success the branch
        // follows the way selected at that moment.
        loadingPopupView.observeState(context as FragmentActivity, walletVM.rechargeResult, onSuccess = {
            when(way){
                "wx"->{
                    // only a JSON result carries the WeChat pay parameters
                    if(!walletVM.rechargeResult.value!!.startsWith("{")) return@observeState
                    // Parses the JSON result into WxPayParam and hands its fields to PayVM.wxPay.
                    var param = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()
                        .fromJson<WxPayParam>(walletVM.rechargeResult.value!!,object : TypeToken<WxPayParam>(){}.type)
                    PayVM.wxPay(context,param.appid , param.partnerid, param.prepayid, param.noncestr, param.timestamp, sign = param.sign)
                }
                "zfb"->{
                    // The recharge result string goes to Alipay as it is; a null result becomes an
                    // empty string.
                    PayVM.aliPay(walletVM.rechargeResult.value?:"",context as FragmentActivity )
                }
                else-> {
                    // A balance payment finishes here with no SDK step, and onSuccess is not
                    // called on this path.
                    ToastUtils.showShort("支付成功")
                    AppVM.getWalletInfo()
                }
            }
        })

        // Both pages share the activity's WalletVM: each view takes only its own type's list.
        walletVM.goldList.observe(context as FragmentActivity, Observer {
            if(type != "gold") return@Observer
            list = it.map {
                // Each price becomes a tier worth ratio × price/100: a ratio of 10 and a price of
                // 600 give num 60.
                var base = ratio.multiply(BigDecimal(it.toDouble()/100f))
                RechargeInfo(type,num = base,price = it)
            }
            setupPrice()
            rv.adapter?.notifyDataSetChanged()
        })
        walletVM.diamondList.observe(context as FragmentActivity, Observer {
            // Any type other than gold takes the diamond list.
            if(type == "gold") return@Observer
            list = it.map {
                var base = ratio.multiply(BigDecimal(it.toDouble()/100f))
                RechargeInfo(type,num = base,price = it)
            }
            setupPrice()
            rv.adapter?.notifyDataSetChanged()
        })
    }
}
