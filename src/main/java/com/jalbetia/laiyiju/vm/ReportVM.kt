/*
 * Sends a report about one moment to the server and publishes the outcome through reportResult,
 * which observers watch for either a result or an error message.
 */
package com.jalbetia.laiyiju.vm

import androidx.lifecycle.ViewModel
import com.lxj.androidktx.livedata.StateLiveData
import com.lxj.androidktx.okhttp.http
import com.lxj.androidktx.okhttp.post
import com.jalbetia.laiyiju.global.BaseResponse

class ReportVM:ViewModel() {
    val reportResult = StateLiveData<Any>()

    fun report(momentId:Int,reason:String,reportType:Int=0){
        reportResult.launchAndSmartPost {
            // The reporter id is read from AppVM.userData at call time and sent as text.
            val res = "moment/report/add".http().
            params(
                mapOf("momentId" to momentId,
                    "reason" to reason,
                    "reportType" to reportType,
                    "reportUid" to AppVM.userData.value?.id.toString()), true).post<BaseResponse<Any>>().await()
            // a failed server response is posted as an error instead of a result
            if (res != null && !res.isSuccess()) {
                reportResult.postError(res.msg)
                return@launchAndSmartPost null
            }
            // A null response passes through as a null model.
            res?.model
        }
    }
}
