/*
 * Backs the red packet screens. It sends personal and group red packets, claims one, fetches one
 * packet's detail, and pages through sent or received packets along with their totals. Each
 * request goes through the http extensions and lands in its own StateLiveData; all but load do so
 * through launchAndSmartPost, which posts the block's result. Paging comes from PagerListVM: load
 * is overridden here and hands the list model to processData. The isReceive flag chooses the
 * receive or send endpoints, and year must be set before load because load reads it from the
 * field.
 */
package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.livedata.StateLiveData
import com.lxj.androidktx.okhttp.get
import com.lxj.androidktx.okhttp.http
import com.lxj.androidktx.okhttp.post
import com.jalbetia.laiyiju.global.BaseResponse
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class RedPkgVM : PagerListVM<RedPkgClaimInfo>() {

    /**
     * 发送 返回
     */
    var sendResult = StateLiveData<SendRedPkgResult>()

    /**
     * 领取结果 返回
     */
    val receiveResult = StateLiveData<Any>()

    /**
     * 红包详情 返回
     */
    val redPkgDetail = StateLiveData<RedPkgDetail>()

    /**
     * 查询领取或者发送的红包列表需要用到的年份字段
     */
    var year: String = "";

    /**
     * 是否查询的领取红包
     */
    var isReceive: Boolean = false;


    /**
     * 发送给个人红包
     */
    fun sendToPerson(amount: Float, desc: String, targetId: String) {
        // The amount is sent in cents, rounded to the nearest cent, so 12.5 is sent as 1250 and 0.53
        // as 53.
        sendResult.launchAndSmartPost {
            val res = "im/redpkg/givePerson".http()
                .params(
                    mapOf(
                        "amount" to (amount * 100).roundToInt(),
                        "desc" to desc,
                        "tagUid" to targetId,
                        "cls" to "0",
                    ), true
                ).post<BaseResponse<SendRedPkgResult>>().await()
            // A server error posts its message and yields null. A null response skips this branch
            // and also yields null, which launchAndSmartPost posts as an error without a message.
            if (res != null && res.isError()) {
                sendResult.postError(res.msg)
                null
            } else {
                res?.model
            }
        }
    }

    /**
     * 发送群红包
     */
    fun sendToGroup(amount: Float, desc: String, count: String, cls: String) {
        // Follows the same flow as sendToPerson and also sends the amount in cents, while count
        // and cls go out as the strings given.
        sendResult.launchAndSmartPost {
            val res = "im/redpkg/giveGroup".http()
                .params(
                    mapOf(
                        "amount" to (amount * 100).roundToInt(),
                        "desc" to desc,
                        "num" to count,
                        "cls" to cls,
                    ), true
                ).post<BaseResponse<SendRedPkgResult>>().await()
            if (res != null && res.isError()) {
                sendResult.postError(res.msg)
                null
            } else {
                res?.model
            }
        }
    }

    /**
     * 领取红包
     */
    fun receive(claimId: String) {
        receiveResult.launchAndSmartPost {
            val res = "im/redpkg/claim".http()
                .params(
                    mapOf(
                        "claimId" to claimId,
                    ), true
                ).post<BaseResponse<Any>>().await()
            // The response body is never used. Any reply that is not a reported error posts "" as
            // success; no reply is a failure.
            if (res == null || res.isError()) {
                // When there is no reply, res is null, so the posted error carries a null message.
                receiveResult.postError(res?.msg)
                null
            } else {
                ""
            }
        }
    }

    /**
     * 获取红包详情
     */
    fun getRedPkgDetail(pkgId : String?) {
        redPkgDetail.launchAndSmartPost {
            val res = "im/redpkg/getDtl".http()
                .params(
                    mapOf(
                        "pkgId" to pkgId,
                    )
                ).get<BaseResponse<RedPkgDetail>>().await()
            // Unlike the send and claim calls, this does not check isError; it posts whatever
            // model the reply carries, or null if there is no reply.
            res?.model
        }

    }

    override fun load() {
        // GlobalScope keeps this request running on its own rather than under any view model
        // scope, and the result is not posted through a StateLiveData here.
        GlobalScope.launch {
            // The isReceive flag must be set before load runs, because it picks which list comes
            // back.
            val url = if (isReceive) "im/redpkg/receiveList" else "im/redpkg/sendList"
            val response = url.http()
                .params(
                    mapOf(
                        "year" to year,
                        "pageNum" to page,
                        "pageSize" to pageSize,
                    )
                ).get<BaseResponse<ListWrapper<RedPkgClaimInfo>>>().await()
            // page and pageSize come from PagerListVM, and processData receives null when no reply
            // arrives.
            processData(response?.model)
        }
    }

    /**
     * 获取领取或者发送的红包数量等
     */
    val totalRedPkg = StateLiveData<TotalRedPkg>();
    /**
     * This reads year from its parameter rather than the year field, so it can differ from the
     * list's year; isReceive still picks the endpoint.
     */
    fun getTotalRedPkg(year: String) {
        totalRedPkg.launchAndSmartPost {
            val url = if (isReceive) "im/redpkg/getReceiveCnt" else "im/redpkg/getSendCnt"
            val response = url.http()
                .params(
                    mapOf(
                        "year" to year,
                    )
                ).get<BaseResponse<TotalRedPkg>>().await()
            response?.model
        }
    }

}
