/*
 * Loads and saves the user's notification settings through two StateLiveData holders that screens
 * can observe. Because it is a singleton object, every observer shares the same loaded config and
 * save state. Loading replaces the config with the server's copy, and saving posts only the
 * settings the caller passes.
 */
package com.jalbetia.laiyiju.vm

import androidx.lifecycle.ViewModel
import com.lxj.androidktx.livedata.StateLiveData
import com.lxj.androidktx.okhttp.get
import com.lxj.androidktx.okhttp.http
import com.lxj.androidktx.okhttp.post
import com.jalbetia.laiyiju.global.BaseResponse

object NotifyConfigVM : ViewModel() {
    val notifyConfig = StateLiveData<NotifyConfig>()
    fun getNotifyConfig() {
        // If the response or its model is null, observers get a default NotifyConfig instead of
        // null.
        notifyConfig.launchAndSmartPost {
            "user/noticeConfig/getConfig".http().get<BaseResponse<NotifyConfig>>().await()?.model ?: NotifyConfig()
        }
    }

    val saveNotifyConfig = StateLiveData<Any>()

    /**
     * 保存通知设置到服务器
     */
    fun saveNotifyConfig(
        noFriendNotify: Int? = null,
        friendNotify: Int? = null,
        showContent: Int? = null,
        sound: Int? = null,
        vibrate: Int? = null
    ) {
        saveNotifyConfig.launchAndSmartPost {
            val params = hashMapOf<String, String>()
            params["nUid"] = AppVM.userData.value?.id.toString()
            // Only non-null arguments become params, so a caller sends just what changed. For
            // example, saveNotifyConfig(sound = 1) posts only nUid and nSound.
            if (noFriendNotify != null) params["nCofNo"] = noFriendNotify.toString()
            if (friendNotify != null) params["nCofYes"] = friendNotify.toString()
            if (showContent != null) params["nShowContent"] = showContent.toString()
            if (sound != null) params["nSound"] = sound.toString()
            if (vibrate != null) params["nVibrate"] = vibrate.toString()
            "user/noticeConfig/save".http().params(params, true).post<BaseResponse<Any>>().await()?.model
        }
    }
}
