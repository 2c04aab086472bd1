/*
 * Loads a paged gift list and posts gift send and claim requests, publishing the outcomes through
 * StateLiveData fields. load() asks for the current page and pageSize inherited from PagerListVM
 * and hands the reply's model to processData. send and sendInIm both report into sendGiftResult,
 * while receiveInIm reports into receiveResult. Both send methods read AppVM.userData.value with
 * !!, so they throw unless user data is loaded first.
 */
package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.livedata.StateLiveData
import com.lxj.androidktx.okhttp.get
import com.lxj.androidktx.okhttp.http
import com.lxj.androidktx.okhttp.post
import com.jalbetia.laiyiju.global.BaseResponse
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class GiftVM: PagerListVM<Gift>() {

    /**
     * 分页加载礼物列表
     */
    override fun load() {
        GlobalScope.launch {
            val result = "gift/get".http()
                .params(mapOf("pageNum" to page,"pageSize" to pageSize))
                .get<BaseResponse<ListWrapper<Gift>>>()
                .await()
            // A missing reply passes null on to processData.
            processData(result?.model)
        }
    }

    val sendGiftResult = StateLiveData<String>()

    /**
     * 赠送礼物
     * @param giftId String
     * @param targetUid String
     * @param targetName String
     */
    fun send(
        giftId: String,
        targetUid: String,
        targetId: Int? = null,
        targetType: Int = 0,
        amount: Int = 0,
        targetName: String
    ) {
        // The block yields "" on success and null after posting an error.
        sendGiftResult.launchAndSmartPost{
            // With the default targetId of null, Kotlin's toString() sends tag as the text "null".
            val res = "gift/give".http()
                .params(mapOf("id" to giftId,
                "num" to "1",
                "tag" to targetId.toString(),
                "amount" to amount,
                "tagType" to targetType,
                "tagUid" to targetUid,
                "tagNick" to targetName,
                "uid" to AppVM.userData.value!!.id.toString()), true)
                .post<BaseResponse<Any>>()
                .await()
            // No reply, or a reply whose isError() is true, is an error; any other reply is success.
            if( res == null || res.isError()) {
                sendGiftResult.postError(res?.msg)
                return@launchAndSmartPost null
            }

            ""

        }
    }

    /**
     * 私聊的赠送礼物，成功时结果为领取 id
     * @param giftId String
     * @param targetUid String
     */
    fun sendInIm(giftId: String, targetUid: String, amount: Int=0) {
        sendGiftResult.launchAndSmartPost{
            val res = "im/gift/give".http()
                .params(mapOf("id" to giftId,
                    "num" to "1",
                    "amount" to amount,
                    "tagUid" to targetUid,
                    "uid" to AppVM.userData.value!!.id.toString()), true)
                .post<BaseResponse<SendResult>>()
                .await()

                // Unlike send, a null reply is not posted as an error here; it falls through and
                // yields a null result.
                if( res != null && res.isError()) {
                    sendGiftResult.postError(res.msg)
                    return@launchAndSmartPost null
                }
                // The success value is the claim id, or null when the reply or its model is
                // absent.
                res?.model?.claimId
        }
    }



    /**
     * Holds the outcome of receiveInIm, with "" as the success value.
     */
    val receiveResult = StateLiveData<Any >()

      fun receiveInIm( claimId:String) {
            receiveResult.launchAndSmartPost{

                val res =  "im/gift/claim".http()
                    .params(mapOf("claimId" to claimId), true)
                    .post<BaseResponse<Any>>()
                    .await()
                // A missing reply, or one whose isError() is true, is posted as an error with the
                // reply's msg if any.
                if( res == null || res.isError()) {
                    receiveResult.postError(res?.msg)
                    return@launchAndSmartPost null
                }
                ""

            }


    }
}
