package com.jalbetia.laiyiju.vm

import androidx.lifecycle.ViewModel
import com.blankj.utilcode.util.AppUtils
import com.lxj.androidktx.core.getObject
import com.lxj.androidktx.core.sp
import com.lxj.androidktx.livedata.StateLiveData
import com.lxj.androidktx.okhttp.get
import com.lxj.androidktx.okhttp.http
import com.jalbetia.laiyiju.global.BaseResponse
import java.math.BigDecimal

object SystemVM : ViewModel(){
    //帮助文档
    val helperDocs = StateLiveData<ArrayList<HelperDoc>>()
    init {
        helperDocs.value = ArrayList()
    }
    fun getHelperDocs() {
        if(!helperDocs.value.isNullOrEmpty())return
    }

    //举报类型
    val reportTypeData: StateLiveData<ArrayList<ReportType>> = StateLiveData<ArrayList<ReportType>>().apply {
        // Seeded from the "report_type" cache, so getReportCate skips the request once a non-empty
        // list was stored.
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
     * Login-gated fetches do nothing before login. Only checkOnline and getKefuId always send a
     * request.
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
        reportTypeData.launchAndSmartPost { reportCateRequest() }
    }

    //获取会员权益
    fun getMemberInfo() {
        if (!AppVM.isLogin())
            return
        // Unlike report types and rates, this refetches on every call.
        memberInfos.launchAndSmartPost { memberInfoRequest() }
    }

    //获取兑换规则
    fun getConvert() {
        if (!AppVM.isLogin())
            return
        // An empty list still refetches; a non-empty one is never refreshed.
        if (!convertData.value.isNullOrEmpty())
            return
        convertData.launchAndSmartPost { convertRequest() }
    }

    /**
     * Returns null while rates are unloaded and starts a fetch. A loaded list with no cny-to-gold
     * entry also returns null. The three getters below work the same way.
     */
    fun getCnyToGold(): BigDecimal? {
        if (convertData.value == null) {
            getConvert()
            return null
        }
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
        // Refetches on every call, even when the cached "game_mode" list is present.
        modeList.launchAndSmartPost { gameModeListRequest() }
    }

    fun getFirstNotify() {
        if (!AppVM.isLogin())
                return
        firstSystemNotify.launchAndSmartPost { firstNotifyRequest() }
    }

    //功能 访问服务器
    val checkOnline = StateLiveData<Boolean>()
    fun checkOnline() {
        // Posts true only when the response model is exactly "0". A null response posts false.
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
        // Runs without a login check.
        kefuIds.launchAndSmartPost { kefuIdRequest() }
    }




}
