// Stand-in for AndroidKTX's pay module (com.lxj.androidktx.pay), a billing service: every payment answers unpaid unless a test sets paid.
package com.lxj.androidktx.pay

import android.app.Activity
import android.content.Context
import androidx.lifecycle.MutableLiveData

/** A payment's outcome; [code] 0 is paid. */
data class PayResult(val code: Int, val msg: String? = null) {
    val isSuccess get() = code == 0
}

object PayVM {
    val aliPayData = MutableLiveData<PayResult>()
    val wxPayData = MutableLiveData<PayResult>()

    /** Set only by tests: payments answer paid. */
    var testPaid = false

    private fun answer() = if (testPaid) PayResult(0) else PayResult(-1, "未支付")

    fun wxPay(context: Context, appid: String, partnerid: String, prepayid: String, noncestr: String, timestamp: String,
              packageValue: String = "Sign=WXPay", sign: String) = wxPayData.postValue(answer())

    fun aliPay(orderInfo: String, activity: Activity) = aliPayData.postValue(answer())
}
