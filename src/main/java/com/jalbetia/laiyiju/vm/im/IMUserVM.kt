/*
 * Fetches one user's full profile from the IM SDK and publishes it through userInfoResult.
 * getUserInfo posts a loading state first and posts the first returned profile as a success.
 */
package com.jalbetia.laiyiju.vm.im

import androidx.lifecycle.ViewModel
import com.blankj.utilcode.util.LogUtils
import com.lxj.androidktx.livedata.StateLiveData
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMUserFullInfo
import com.tencent.imsdk.v2.V2TIMValueCallback

class IMUserVM : ViewModel() {
    val userInfoResult = StateLiveData<V2TIMUserFullInfo>()

    fun getUserInfo(userId: String) {
        userInfoResult.postLoading()
        V2TIMManager.getInstance()
            .getUsersInfo(listOf(userId), object : V2TIMValueCallback<List<V2TIMUserFullInfo>> {
                override fun onSuccess(users: List<V2TIMUserFullInfo>) {
                    // An empty result posts nothing, and so does an error, which is only logged.
                    // In both cases observers are left in the loading state.
                    if (users.isNotEmpty()) {
                        userInfoResult.postValueAndSuccess(users[0])
                    }
                }

                override fun onError(code: Int, desc: String?) {
                    LogUtils.e("获取用户信息失败 $desc($code) userId: $userId ")
                }
            })
    }
}
