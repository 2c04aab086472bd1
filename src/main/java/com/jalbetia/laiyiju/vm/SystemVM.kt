/*
 * Holds app-wide reference data as StateLiveData fields on a singleton ViewModel and fills them
 * through launchAndSmartPost with server fetches. init() starts seven loaders; five loaders return
 * early when AppVM reports no login, and getReportCate and getConvert also skip when their list is
 * already non-empty. Report types and game modes are seeded from SharedPreferences at
 * construction, and the game-mode fetcher writes its result back there. The conversion-ratio
 * getters read convertData synchronously and start a load while it is still null.
 */
package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.core.putObject
import com.lxj.androidktx.core.sp
import com.lxj.androidktx.okhttp.get
import com.lxj.androidktx.okhttp.http
import com.lxj.androidktx.okhttp.post
import com.jalbetia.laiyiju.global.BaseResponse
import com.jalbetia.laiyiju.global.Const
import kotlinx.coroutines.CoroutineScope
import androidx.lifecycle.ViewModel
import com.blankj.utilcode.util.AppUtils
import com.lxj.androidktx.core.getObject
import com.lxj.androidktx.livedata.StateLiveData
import java.math.BigDecimal

/*
* 获取游戏模式
* */
suspend fun CoroutineScope.getGameModeList(): ArrayList<GameMode>? {
    val res = "game/conf/queryModel".http(baseUrlTag = Const.GameBaseUrlTag)
        .post<BaseResponse<ArrayList<GameMode>>>().await()?.model
    // The result is stored under "game_mode" even when it is null; modeList reads this key at
    // construction.
    sp().putObject("game_mode", res)
    return res
}

/*
* 获取客服Id
* */
suspend fun CoroutineScope.getKefuId(): ArrayList<String> {
    val res = "user/getCustomerService".http()
        .get<BaseResponse<ArrayList<User>>>().await()?.model

    // A null or empty reply yields an empty list; otherwise each user id becomes a string, e.g.
    // ids 7 and 12 give ["7", "12"].
    return if (res.isNullOrEmpty()) arrayListOf() else res.map { it.id.toString() } as ArrayList<String>
}

object SystemVM : ViewModel(){
    //帮助文档
    val helperDocs = StateLiveData<ArrayList<HelperDoc>>()
    init {
        // This block runs before the property initializers below, because Kotlin runs initializers
        // in declaration order.
        helperDocs.value = ArrayList()
    }
    fun getHelperDocs() {
        if(!helperDocs.value.isNullOrEmpty())return
    }

    //举报类型
    val reportTypeData: StateLiveData<ArrayList<ReportType>> = StateLiveData<ArrayList<ReportType>>().apply {
        // If nothing is cached, this falls back to an empty list, so getReportCate's emptiness
        // check lets the fetch run.
        value = this@SystemVM.sp().getObject<ArrayList<ReportType>>("report_type") ?: arrayListOf()
    }

    //可用游戏类型
    val modeList: StateLiveData<ArrayList<GameMode>> = StateLiveData<ArrayList<GameMode>>().apply {
        value = this@SystemVM.sp().getObject<ArrayList<GameMode>>("game_mode") ?: arrayListOf()
    }

    //会员权益
    val memberInfos: StateLiveData<ArrayList<MemberInfo>> = StateLiveData()
    //兑换规则
    val convertData: StateLiveData<ArrayList<MoneyConvert>> = StateLiveData()
    //首页公告
    val firstSystemNotify = StateLiveData<SystemNotify>()

    /**
     * getHelperDocs, checkOnline and getKefuId are not gated on login; getFirstNotify is not
     * started here.
     */
    fun init() {
        getHelperDocs()
        getMemberInfo()
        getConvert()
        getReportCate()
        getGameModeList()
        checkOnline()
        getKefuId()
    }

    //获取举报类型
    fun getReportCate() {
        if (!AppVM.isLogin())
            return
        if (!reportTypeData.value.isNullOrEmpty())
            return
        reportTypeData.launchAndSmartPost { getReportCateBlock() }
    }

    //获取会员权益
    fun getMemberInfo() {
        if (!AppVM.isLogin())
            return
        // Unlike getConvert and getReportCate, this refetches on every call while logged in.
        memberInfos.launchAndSmartPost { getMemberInfoBlock() }
    }

    //获取兑换规则
    fun getConvert() {
        if (!AppVM.isLogin())
            return
        if (!convertData.value.isNullOrEmpty())
            return
        convertData.launchAndSmartPost { com.jalbetia.laiyiju.vm.getConvert() }
    }

    fun getCnyToGold(): BigDecimal? {
        // Only null starts a load. An empty list falls through, and firstOrNull then returns null.
        if (convertData.value == null) {
            getConvert()
            return null
        }
        // With entries [cny→gold 10, bal→gold 2], this returns 10, and getQingJuToGold returns 2.
        return convertData.value?.firstOrNull() { it.sFromCode == "cny" && it.sToCode == "gold" }?.nRatio
    }

    fun getCnyToDiamond(): BigDecimal? {
        if (convertData.value == null) {
            getConvert()
            return null
        }
        return convertData.value?.firstOrNull() { it.sFromCode == "cny" && it.sToCode == "diamond" }?.nRatio

    }

    fun getCnyToQingJu(): BigDecimal? {
        if (convertData.value == null) {
            getConvert()
            return null
        }
        return convertData.value?.firstOrNull() { it.sFromCode == "cny" && it.sToCode == "bal" }?.nRatio

    }

    fun getQingJuToGold(): BigDecimal? {
        if (convertData.value == null) {
            getConvert()
            return null
        }
        return convertData.value?.firstOrNull() { it.sFromCode == "bal" && it.sToCode == "gold" }?.nRatio
    }


    //获取可用游戏类型
    fun getGameModeList() {
        if (!AppVM.isLogin())
            return
        modeList.launchAndSmartPost { getGameModeList() }
    }

    fun getFirstNotify() {
        if (!AppVM.isLogin())
                return
        firstSystemNotify.launchAndSmartPost { com.jalbetia.laiyiju.vm.getFirstNotify() }
    }

    //功能 访问服务器
    val checkOnline = StateLiveData<Boolean>()
    fun checkOnline() {
        // Posts true only when the reply model is exactly "0". A failed or null reply compares
        // false.
        checkOnline.launchAndSmartPost {
            "sys/va/vera".http()
                .headers(mapOf("ver" to AppUtils.getAppVersionName(), "st" to "1"))
                .get<BaseResponse<String>>().await()?.model == "0"
        }
    }

    //客服id
    val kefuIds = StateLiveData<ArrayList<String>>()

    //获取客服id
    fun getKefuId() {
        kefuIds.launchAndSmartPost { getKefuId() }
    }




}
