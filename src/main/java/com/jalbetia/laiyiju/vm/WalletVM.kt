/*
 * Extends PagerListVM to page through trade details of the category set by setCate, and exposes
 * one StateLiveData per wallet action. Order calls share order(), which adds a random number and a
 * signature before posting and returns the order body. Account binding and unbinding refresh the
 * wallet info through AppVM after success.
 */
package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.core.md5
import com.lxj.androidktx.livedata.StateLiveData
import com.lxj.androidktx.okhttp.get
import com.lxj.androidktx.okhttp.http
import com.lxj.androidktx.okhttp.post
import com.jalbetia.laiyiju.global.BaseResponse
import com.jalbetia.laiyiju.vm.getDiamondRechargeList as fetchDiamondList
import com.jalbetia.laiyiju.vm.getGoldRechargeList as fetchGoldList
import java.math.BigDecimal
import java.security.SecureRandom
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Wallet: recharge and VIP orders, price lists, payout accounts, and the paged account detail of
 * one category ("gold", "diamond" or "balance").
 */
class WalletVM : PagerListVM<TradeDetail>() {
    /**
     * Read on each load(), so pages fetched before and after setCate can come from different
     * categories.
     */
    private var cate = "gold"

    //充值价格列表（分）
    val goldList = StateLiveData<List<Int>>()
    val diamondList = StateLiveData<List<Int>>()

    //下单结果：微信为WxPayParam的json，支付宝为订单串
    val rechargeResult = StateLiveData<String>()
    val buyVipResult = StateLiveData<String>()

    val bindResult = StateLiveData<Any>()
    val unbindResult = StateLiveData<WalletInfo>()

    fun setCate(cate: String) {
        this.cate = cate
    }

    override fun load() {
        GlobalScope.launch {
            val res = "wallet/trade/list".http()
                .params(mapOf("cate" to cate, "pageNum" to page, "pageSize" to pageSize))
                .get<BaseResponse<ListWrapper<TradeDetail>>>().await()
            // A failed request passes null to processData.
            processData(res?.model)
        }
    }

    /**
     * fetchGoldList is the top-level function imported under another name. Calling
     * getGoldRechargeList() here would recurse into this member instead.
     */
    fun getGoldRechargeList() {
        goldList.launchAndSmartPost { fetchGoldList() }
    }

    fun getDiamondRechargeList() {
        diamondList.launchAndSmartPost { fetchDiamondList() }
    }

    /**
     * @param type "1" gold, "2" diamond
     * @param way "1" WeChat, "2" Alipay, "3" balance
     */
    fun recharge(num: Float, amount: BigDecimal, type: String, way: String) {
        rechargeResult.launchAndSmartPost {
            // Float.toString gives "10.0" for 10f, and toPlainString keeps BigDecimal out of
            // exponent form (1E+2 becomes "100"). This way the signed text matches what is sent.
            order("pay/recharge", rechargeResult, EntryKeyComparator(), hashMapOf(
                "num" to num.toString(), "amount" to amount.toPlainString(), "type" to type, "way" to way))
        }
    }

    /**
     * @param payWay "1" WeChat, "2" Alipay
     */
    fun buyVip(price: BigDecimal, level: String, activityType: Int?, payWay: String) {
        buyVipResult.launchAndSmartPost {
            val map = hashMapOf("amount" to price.toPlainString(), "level" to level, "payWay" to payWay)
            // Only a non-null activityType is sent and signed.
            activityType?.let { map["activityType"] = it.toString() }
            order("pay/buyVip", buyVipResult, BuyVipKeyComparator(), map)
        }
    }

    // signed like pay/wdMoney: entries sorted by key, joined as "key=value&...", plus the encrypt key
    private suspend fun order(path: String, result: StateLiveData<String>, comparator: Comparator<in Map.Entry<String, String>>, map: HashMap<String, String>): String? {
        // Added before the sign is computed, so it is part of the signed text. sign itself is
        // added afterwards and so is not.
        map["sRandomNum"] = SecureRandom().nextInt(10000).toString()
        // HashMap entries print as "key=value". With sorted entries amount=5 and level=1, the text
        // is "amount=5&level=1" followed by the fixed suffix, and that text is hashed with md5.
        map["sign"] = (map.entries.sortedWith(comparator).joinToString("&") + "ENCRYPT_KEY_PLACEHOLDER").md5()
        val res = path.http().params(map).post<BaseResponse<RechargeResult>>().await()
        if (res != null && !res.isSuccess()) {
            result.postError(res.msg)
            return null
        }
        // Returns the body string of RechargeResult, or null when nothing was parsed.
        return res?.model?.body
    }

    //绑定提现账户
    fun bindAccount(name: String, account: String, type: String?) {
        bindResult.launchAndSmartPost {
            // A null type binds as "wx".
            val res = "wallet/bindAccount".http()
                .params(mapOf("name" to name, "account" to account, "type" to (type ?: "wx")))
                .post<BaseResponse<Any>>().await()
            if (res != null && !res.isSuccess()) {
                bindResult.postError(res.msg)
                return@launchAndSmartPost null
            }
            // Wallet info is refreshed only after a non-failed response, so the bound account
            // shows up.
            AppVM.getWalletInfo()
            res?.model
        }
    }

    //解绑提现账户
    fun unbindAccount(account: String, type: String, code: String) {
        unbindResult.launchAndSmartPost {
            val res = "wallet/unbindAccount".http()
                .params(mapOf("account" to account, "type" to type, "vCode" to code))
                .post<BaseResponse<WalletInfo>>().await()
            if (res != null && !res.isSuccess()) {
                unbindResult.postError(res.msg)
                return@launchAndSmartPost null
            }
            AppVM.getWalletInfo()
            res?.model
        }
    }
}
