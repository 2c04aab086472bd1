/*
 * Sends withdrawal requests and reads withdrawal history for a paged list. reqCashOut builds a
 * signed parameter map and posts it, getCashProgress fetches progress entries, and load requests
 * one page of records by user id. Results reach observers through the StateLiveData fields, or
 * through processData, which with page and pageSize comes from PagerListVM.
 */
package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.core.md5
import com.lxj.androidktx.livedata.StateLiveData
import com.lxj.androidktx.okhttp.http
import com.lxj.androidktx.okhttp.post
import com.jalbetia.laiyiju.global.BaseResponse
import java.security.SecureRandom
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CashoutVM : PagerListVM<CashoutRecord>(){

    val reqCashOutResult = StateLiveData<Any>()

    //提现申请
    fun reqCashOut(amount: String, way: String) {
        reqCashOutResult.launchAndSmartPost {
            var map = HashMap<String, String>()
            map.put("nAmount", amount)
            map.put("sWay", way)
            // The random value, 0 to 9999, is added before signing, so it becomes part of the
            // signed string.
            map.put("sRandomNum", SecureRandom().nextInt(10000).toString())
            // sign: entries sorted by key, joined as "key=value&...", followed by the encrypt key
            map["sign"] = (map.entries.sortedBy { it.key }.joinToString("&") + "ENCRYPT_KEY_PLACEHOLDER").md5()
            val res = "pay/wdMoney".http().params(map).post<BaseResponse<Any>>().await()
            // A null response skips this check and ends with a null result through res?.model.
            if (res != null && !res.isSuccess()) {
                reqCashOutResult.postError(res.msg)
                return@launchAndSmartPost null
            }
            res?.model
        }
    }

    val getCashProgressResult = StateLiveData<ArrayList<CashProgress>>()

    //提现进度
    fun getCashProgress() {
        getCashProgressResult.launchAndSmartPost {
            val res = "order/cashProgress".http().post<BaseResponse<ArrayList<CashProgress>>>().await()
            res?.model
        }
    }

    override fun load() {
        // GlobalScope keeps this request running regardless of this view model's lifecycle.
        GlobalScope.launch {
            // With no user data, the uid sent is the text "null", since toString is called on a
            // null id.
            val res = "pay/queryWdMoney".http().params(mapOf(
                Pair("uid",AppVM.userData.value?.id.toString()),
                Pair("pageNum",page),
                Pair("pageSize",pageSize)
            )).post<BaseResponse<ListWrapper<CashoutRecord>>>().await()
            processData(res?.model)
        }
    }

}
