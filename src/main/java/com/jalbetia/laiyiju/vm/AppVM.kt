/*
 * Holds app-wide session state as observable LiveData: the current user, the wallet info and
 * whether the app is in the foreground. On first access it restores the cached user from shared
 * preferences and registers foreground and network listeners. getUser needs a stored token; on
 * success it caches the user, passes it to IM, loads the wallet, sets child-mode monitoring and
 * starts the socket. logout clears the token, the cached user and these connections.
 */
package com.jalbetia.laiyiju.vm

import android.app.Activity
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.Utils
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.lxj.androidktx.core.putObject
import com.lxj.androidktx.core.putString
import com.lxj.androidktx.core.sp
import com.lxj.androidktx.core.toJson
import com.lxj.androidktx.livedata.StateLiveData
import com.lxj.androidktx.okhttp.HttpCallback
import com.lxj.androidktx.okhttp.get
import com.lxj.androidktx.okhttp.http
import com.lxj.androidktx.okhttp.post
import com.lxj.androidktx.util.VersionUpdateUtil
import com.jalbetia.laiyiju.global.BaseResponse
import com.jalbetia.laiyiju.vm.im.ImVM
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object AppVM {

    val userData = StateLiveData<User?>()

    val walletInfoData = StateLiveData<WalletInfo>()

    //APP是否在前在后台
    val isForeground = StateLiveData<Boolean>()

    /**
     * Runs once, on first access to the object, so the cached user is available before any network
     * call.
     */
    init {
        // restore the cached user saved by getUser()
        userData.value = sp().getString("user", null)?.takeIf { it.isNotEmpty() }?.let { json ->
            GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()
                .fromJson<User>(json, object : TypeToken<User>() {}.type)
        }
        // Defaults to true until the first status callback arrives.
        isForeground.value = true
        AppUtils.registerAppStatusChangedListener(object : Utils.OnAppStatusChangedListener {
            override fun onForeground(activity: Activity?) {
                isForeground.postValueAndSuccess(true)
            }

            override fun onBackground(activity: Activity?) {
                isForeground.postValueAndSuccess(false)
            }
        })
        NetworkUtils.registerNetworkStatusChangedListener(object :
            NetworkUtils.OnNetworkStatusChangedListener {
            override fun onDisconnected() {

            }

            override fun onConnected(networkType: NetworkUtils.NetworkType) {
                // Re-initializes system data on every reconnect, whatever the network type.
                SystemVM.init()
            }

        })
    }

    /**
     * A missing or empty token counts as logged out, and logout writes an empty token.
     */
    fun isLogin() = !sp().getString("token", "").isNullOrEmpty()

    fun getUser() {
        if (!isLogin()) {
            return
        }
        GlobalScope.launch {
            val res = "user/getLoginUserInfo".http().post<BaseResponse<User>>().await()
            // On a failed or empty response nothing is posted or cached, so observers keep the
            // previous user.
            if (res != null && res.isSuccess() && res.model != null) {
                userData.postValue(res.model)
                // Saved under the same key that init reads back on the next launch.
                sp().putObject("user", res.model)
                ImVM.setUserInfo(res.model!!.toImUserDto())
                getWalletInfo()
                // Only a value of 1 starts monitoring; any other value stops it.
                if (res.model!!.nYouthModel == 1) {
                    ChildModeVM.startMonitor()
                } else {
                    ChildModeVM.stopMonitor()
                }
                SocketVM.init()
            }
        }

    }

    fun getWalletInfo() {
        GlobalScope.launch {
            val res = "wallet/get".http().get<BaseResponse<WalletInfo>>().await()
            // A null response or model still posts an empty WalletInfo, so observers always
            // receive a value.
            walletInfoData.postValue(res?.model ?: WalletInfo())
        }

    }

    fun checkVersionUpdate() {
        "sys/version/getByVersion".http()
            .params(mapOf("sys" to "1", "version" to "1.0"))
            .get(object : HttpCallback<BaseResponse<LatestAppInfo>> {
                override fun onSuccess(t: BaseResponse<LatestAppInfo>) {
                    if (t.model != null) {
                        // Any difference triggers the download, even if the server's version is
                        // older than the installed one.
                        if (t.model?.sVersion != AppUtils.getAppVersionName()) {
                            LogUtils.e(t.model!!.toCommonUpdateInfo().toJson())
                            VersionUpdateUtil.downloadAndInstallApk(t.model!!.toCommonUpdateInfo())
                        }
                    }
                }
            })

    }

    fun logout() {
        LogUtils.e("================= logout =====================")
        userData.postValue(null)
        sp().putString("token", "")
        sp().putObject("user", null)
        ImVM.logout()
        SocketVM.disconnect()
    }
}
