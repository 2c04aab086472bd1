/*
 * Drives the VIP purchase screen, where the user picks a tier, an optional discount activity and a
 * payment method, then pays. initData registers observers and then loads the tier list and current
 * membership. Each tier-list emission or tier tap runs showVipLevel, which highlights the card for
 * index and calls setupPrice to set memberInfo, the activity list, the pay button price and the
 * privilege banner. The pay button sends memberInfo, index, activityType and way to
 * walletVM.buyVip. Its result string goes to WeChat or Alipay depending on way, and Alipay success
 * reports the payment and refetches the user.
 */
package com.jalbetia.laiyiju.act.my

import android.graphics.Color
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.clickSpan
import com.lxj.androidktx.core.color
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.groupByCount
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.postDelay
import com.lxj.androidktx.core.sizeSpan
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.core.visible
import com.lxj.androidktx.pay.PayVM
import com.lxj.androidktx.widget.ShapeLinearLayout
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.androidktx.widget.SuperLayout
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.impl.LoadingPopupView
import com.lxj.xpopup.interfaces.SimpleCallback
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.BaseTitleActivity
import com.jalbetia.laiyiju.pop.ChildModeTipPopup
import com.jalbetia.laiyiju.pop.VIPTipPopup
import com.jalbetia.laiyiju.vm.AppVM
import com.jalbetia.laiyiju.vm.MemberActivityDto
import com.jalbetia.laiyiju.vm.MemberInfo
import com.jalbetia.laiyiju.vm.PrivilegeDto
import com.jalbetia.laiyiju.vm.SystemVM
import com.jalbetia.laiyiju.vm.UserVM
import com.jalbetia.laiyiju.vm.WalletVM
import com.jalbetia.laiyiju.vm.WxPayParam
import com.jalbetia.laiyiju.vm.payCallbackRequest
import com.youth.banner.Banner
import com.youth.banner.indicator.RectangleIndicator
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class BuyVIPActivity : BaseTitleActivity() {
    /**
     * Keeps the youth-mode tip popup so a later user update without youth mode can dismiss it.
     */
    var popup: BasePopupView? = null
    val userVM: UserVM by lazy {
        getVM(UserVM::class.java)
    }

    var memberInfo: MemberInfo? = null
    /**
     * nType of the chosen discount activity, or null when none is chosen; toggled by activity rows
     * and sent with buyVip.
     */
    var activityType: Int? = null
    val walletVM: WalletVM by lazy {
        getVM(WalletVM::class.java)
    }
    /**
     * Either "wx" or "zfb"; picks the checked icon, the pay-type code sent to buyVip, and which
     * SDK receives buyVipResult.
     */
    var way = "wx"

    /**
     * Shown by observeState while the buyVip request runs; touching outside cannot close it.
     */
    val loadingPopupView: LoadingPopupView by lazy {
        XPopup.Builder(this).dismissOnTouchOutside(false).asLoading("正在支付")
    }
    override fun getBodyLayout()= R.layout.activity_buy_vip
    /**
     * Tier position 0..2, used both as the position in SystemVM.memberInfos and as the level
     * string sent to buyVip, so the list order must follow the card order.
     */
    var index = 0
    override fun initView(){
        super.initView()
        setupTitleBar("会员",0,0,null,R.mipmap.bangzhu_icon,false,false,true)
        // Elvis binds tighter than ==, so this reads (nMemberType ?: 0) == 0: a missing user or
        // member type 0 gets the VIP tip 800 ms later.
        if(AppVM.userData.value?.nMemberType?:0 == 0){
            postDelay(800){
                XPopup.Builder(this).asCustom(VIPTipPopup(this)).show()
            }
        }
        // Runs on every user change. Youth mode 1 opens a child-mode popup that ignores outside
        // touches, and any other value dismisses a popup that is showing.
        AppVM.userData.observe(this, Observer {
            findViewById<ImageView>(R.id.avatar).load(it?.sPhoto, isCircle = true, isCrossFade = true)
            findViewById<TextView>(R.id.tvName).text = it?.getDisplayName()
            // An icon id of 0 hides the view; a null user goes to the else branch and sets
            // resource 0.
            if(it != null && it.getMemberIcon() == 0){
                findViewById<ImageView>(R.id.ivGender).gone()
            }else{
                findViewById<ImageView>(R.id.ivGender).setImageResource(it?.getMemberIcon()?:0)
            }
            if((it?.nYouthModel?:0) == 1){
                
                popup = XPopup.Builder(this)
                    .hasShadowBg(false)
                    .isCenterHorizontal(true)
                    .offsetY(AdaptScreenUtils.pt2Px(80f))
                    .dismissOnTouchOutside(false)
                    .setPopupCallback(object : SimpleCallback() {
                        // Back on the child-mode popup closes the whole screen, and returning true
                        // marks the press as handled.
                        override fun onBackPressed(popupView: BasePopupView?): Boolean {
                            finish()
                            return true
                        }
                    })
                    .asCustom(ChildModeTipPopup(this)).show()
            }else{
                if(popup?.isShow == true){
                    popup?.dismiss()
                }
            }
        }, true)

        findViewById<ShapeLinearLayout>(R.id.llBaiYin).click {
            index = 0
            showVipLevel()
        }

        findViewById<ShapeLinearLayout>(R.id.llHuangJin).click {
            index = 1
            showVipLevel()
        }

        findViewById<ShapeLinearLayout>(R.id.llZiJin).click {
            index = 2
            showVipLevel()
        }

        findViewById<SuperLayout>(R.id.slWechat).click {
            way = "wx"
            setupPayWay()
        }

        findViewById<SuperLayout>(R.id.slAlipay).click {
            way = "zfb"
            setupPayWay()
        }
        // Paints the initial selection for the default "wx".
        setupPayWay()
    }

    fun setupPayWay() {
        findViewById<SuperLayout>(R.id.slWechat).setup(rightImg = if(way == "wx") R.mipmap.xuanzhong_icon else R.mipmap.weixuanzhong_icon)
        findViewById<SuperLayout>(R.id.slAlipay).setup(rightImg = if(way == "zfb") R.mipmap.xuanzhong_icon else R.mipmap.weixuanzhong_icon)
    }

    fun showVipLevel() {
        // All three cards are reset to the unselected look first, so only the card for index ends
        // up highlighted.
        findViewById<ShapeLinearLayout>(R.id.llBaiYin).setSolid(Color.TRANSPARENT)
        findViewById<ShapeLinearLayout>(R.id.llBaiYin).setStroke(Color.parseColor("#ECECEC"))

        findViewById<ShapeLinearLayout>(R.id.llHuangJin).setSolid(Color.TRANSPARENT)
        findViewById<ShapeLinearLayout>(R.id.llHuangJin).setStroke(Color.parseColor("#ECECEC"))

        findViewById<ShapeLinearLayout>(R.id.llZiJin).setSolid(Color.TRANSPARENT)
        findViewById<ShapeLinearLayout>(R.id.llZiJin).setStroke(Color.parseColor("#ECECEC"))
        // Each branch calls setupPrice, keeping memberInfo in step with index; a value outside
        // 0..2 leaves all cards plain and memberInfo unchanged.
        when(index){
            0->{
                findViewById<ShapeLinearLayout>(R.id.llBaiYin).setSolid(Color.parseColor("#DCF8EB"))
                findViewById<ShapeLinearLayout>(R.id.llBaiYin).setStroke(Color.parseColor("#43CC8C"))
                findViewById<LinearLayout>(R.id.llBgBig).setBackgroundResource(R.mipmap.baiyin_vip_bj)
                findViewById<ImageView>(R.id.vip_icon).setImageResource(R.mipmap.baiyin_vip_da_tubiao)
                setupPrice()
            }
            1->{
                findViewById<ShapeLinearLayout>(R.id.llHuangJin).setSolid(Color.parseColor("#DCF8EB"))
                findViewById<ShapeLinearLayout>(R.id.llHuangJin).setStroke(Color.parseColor("#43CC8C"))
                findViewById<LinearLayout>(R.id.llBgBig).setBackgroundResource(R.mipmap.huangjin_vip_bj)
                findViewById<ImageView>(R.id.vip_icon).setImageResource(R.mipmap.huangjin_vip_da_tubiao)
                setupPrice()
            }
            2->{
                findViewById<ShapeLinearLayout>(R.id.llZiJin).setSolid(Color.parseColor("#DCF8EB"))
                findViewById<ShapeLinearLayout>(R.id.llZiJin).setStroke(Color.parseColor("#43CC8C"))
                findViewById<LinearLayout>(R.id.llBgBig).setBackgroundResource(R.mipmap.zijin_vip_bj)
                findViewById<ImageView>(R.id.vip_icon).setImageResource(R.mipmap.zijin_vip_da_tubiao)
                setupPrice()
            }
        }
        // The ranges are character offsets into the hint text, so editing that text means moving
        // them; both spans are applied again each time showVipLevel runs.
        findViewById<TextView>(R.id.hint)
            .clickSpan(range = 11..19, color = color(R.color.first_text)) {
                ToastUtils.showShort("跳转会员服务协议")
            }
        findViewById<TextView>(R.id.hint)
            .clickSpan(range = 20..33, color = color(R.color.first_text)) {
                ToastUtils.showShort("跳转会员连续包月协议")
            }

        findViewById<ShapeTextView>(R.id.btnPay).click {
            // memberInfo stays null until the tier list has loaded, so a tap before then does
            // nothing.
            if(memberInfo == null ) return@click
            // pay type: "1" = WeChat, "2" = Alipay
            walletVM.buyVip(memberInfo!!.nPrice!!.toBigDecimal(),index.toString(),activityType,if(way=="wx") "1" else "2")
        }
    }

    /**
     * Observers are registered before the two loads at the end, so the first results reach them.
     */
    override fun initData(){
        // Only the Alipay result is handled here. On success the payment is reported and the user
        // refetched after 1 s so the new membership shows.
        PayVM.aliPayData.observe(this, Observer {
            if(it?.isSuccess == true){
                ToastUtils.showLong("支付成功")
                postDelay(1000){
                    // buyVipResult still holds the order string that was handed to Alipay, and
                    // that string is reused for the "zfb" report.
                    GlobalScope.launch { walletVM.buyVipResult.value?.let { payCallbackRequest(it, "zfb") }; AppVM.getUser() }
                }
            }
        })

        // On a successful buyVip the same result string is read as WeChat parameters or as an
        // Alipay order depending on way.
        loadingPopupView.observeState(this,walletVM.buyVipResult,onSuccess = {
            if(way == "wx"){
                val dateFormat = "yyyy-MM-dd HH:mm:ss"
                // Any Date fields in WxPayParam are read with this pattern.
                val gson = GsonBuilder().setDateFormat(dateFormat).create()
                val payParam = gson.fromJson<WxPayParam>(walletVM.buyVipResult.value, object : TypeToken<WxPayParam>() {}.type)
                // A null parse result stops here without starting WeChat Pay.
                if(payParam == null) return@observeState
                PayVM.wxPay(this,payParam.appid,payParam.partnerid,payParam.prepayid,payParam.noncestr,payParam.timestamp,sign = payParam.sign)
            }else{
                // The raw result string goes to Alipay unchanged as the order info.
                PayVM.aliPay(walletVM.buyVipResult.value!!,this)
            }
        })

        // A null member means no active membership; otherwise the expiry is shown with a note that
        // buying extends it.
        userVM.currentMember.observe(this, Observer {
            if(it == null ){
                findViewById<TextView>(R.id.tvValidTime).text = "开通游戏社区VIP"
            }else{
                findViewById<TextView>(R.id.tvValidTime).text = "游戏社区VIP：${it.expire}\n购买后有效期将延长"
            }
        })
        SystemVM.memberInfos.observe(this, Observer {
            // Picked by position, so the list needs at least index + 1 entries.
            memberInfo = it[index]

            // Card prices are found by nLevel 1..3, not by position; a missing level prints "null"
            // in its price.
            val baiyin = it.firstOrNull { it.nLevel == 1 }
            val gold = it.firstOrNull { it.nLevel == 2 }
            val zijin = it.firstOrNull { it.nLevel == 3 }
            findViewById<TextView>(R.id.tvBaiYinPrice).text = "¥${baiyin?.getDisplayPrice()}/月"
            // Enlarges the span from after "¥" to length - 2, so for "¥30/月" (length 5) the range
            // is 1..3.
            findViewById<TextView>(R.id.tvBaiYinPrice).sizeSpan(null, 1..(findViewById<TextView>(R.id.tvBaiYinPrice).length()-2),1.8f)

            findViewById<TextView>(R.id.tvGoldPrice).text = "¥${gold?.getDisplayPrice()}/月"
            findViewById<TextView>(R.id.tvGoldPrice).sizeSpan(null, 1..(findViewById<TextView>(R.id.tvGoldPrice).length()-2),1.8f)

            findViewById<TextView>(R.id.tvZiJinPrice).text = "¥${zijin?.getDisplayPrice()}/月"
            findViewById<TextView>(R.id.tvZiJinPrice).sizeSpan(null, 1..(findViewById<TextView>(R.id.tvZiJinPrice).length()-2),1.8f)
            // Repaints the selected tier with the new list.
            showVipLevel()
        })
        userVM.loadCurrentMember()
        SystemVM.getMemberInfo()
    }

    fun setupPrice() {
        // Needs SystemVM.memberInfos to be loaded, since value is force-unwrapped.
        memberInfo = SystemVM.memberInfos.value!![index]
        // A tier with no activities hides the list instead of binding an empty one.
        if(memberInfo?.activityDtos.isNullOrEmpty()){
            findViewById<RecyclerView>(R.id.rvActivity).gone()
        }else{
            findViewById<RecyclerView>(R.id.rvActivity).visible()
            findViewById<RecyclerView>(R.id.rvActivity)
                .vertical()
                .bindData<MemberActivityDto>(memberInfo!!.activityDtos!!,R.layout.adapter_vip_activity,
                    onBindViewHolder = { holder, t, position ->
                        holder.getView<SuperLayout>(R.id.slActivity).setup(leftText = t.sDesc?:"",rightText = "已优惠${t.getMonthPriceOffset()}",
                            rightImg = if(activityType == t.nType) R.mipmap.xuanzhong_icon else R.mipmap.weixuanzhong_icon)
                        holder.itemView.click {
                            // Tapping the checked activity clears it and tapping another switches
                            // to it, so at most one is chosen; the list is redrawn to move the
                            // check icon.
                            activityType = if(activityType == t.nType) null else t.nType
                            findViewById<RecyclerView>(R.id.rvActivity).adapter?.notifyDataSetChanged()
                        }
                    }
                )
        }
        // Shows "支付 ¥" with no amount when memberInfo is null.
        findViewById<ShapeTextView>(R.id.btnPay).text = "支付 ¥${memberInfo?.getDisplayPrice()?:""}"


        // Privileges are split into groups of 6, each becoming one banner page; with no privileges
        // the banner gets an empty list.
        findViewById<Banner<List<PrivilegeDto>, MemberBannerAdapter>>(R.id.memberBanner)
            .setIndicator(RectangleIndicator(this))
            .setAdapter(MemberBannerAdapter(memberInfo?.privilegeDtos?.groupByCount(6)?: emptyList()))
    }
}
