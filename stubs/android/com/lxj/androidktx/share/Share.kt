// Stand-in for AndroidKTX's share module (com.lxj.androidktx.share), a sign-in/share service: no sign-in unless a test sets one; shares are only recorded.
package com.lxj.androidktx.share

import android.app.Activity
import android.content.Intent

enum class SharePlatform { WxFriend, WxCircle, QQ, QZone, Sina }

data class LoginData(
    val openid: String? = null, val unionid: String? = null, val uid: String? = null,
    val iconurl: String? = null, val screen_name: String? = null
)

object Share {
    interface ShareCallback {
        fun onComplete(loginData: LoginData?)
        fun onError(t: Throwable) {}
    }

    /** Set only by tests: the account every sign-in answers with. Null: sign-in fails. */
    var testLoginData: LoginData? = null

    /** The last shareWeb call: platform, url, title, desc, thumb, text. */
    var lastShare: List<Any?>? = null

    private fun login(callback: ShareCallback) =
        testLoginData?.let { callback.onComplete(it) } ?: callback.onError(IllegalStateException("第三方登录不可用"))

    fun wxLogin(activity: Activity, fetchUserInfo: Boolean, callback: ShareCallback) = login(callback)

    fun qqLogin(activity: Activity, fetchUserInfo: Boolean, callback: ShareCallback) = login(callback)

    fun sinaLogin(activity: Activity, fetchUserInfo: Boolean, callback: ShareCallback) = login(callback)

    /** Nothing to hand back: no sign-in activity is started. */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}

    fun shareWeb(activity: Activity, platform: SharePlatform, url: String, title: String, desc: String? = null, thumb: Any? = null, text: String? = null) {
        lastShare = listOf(platform, url, title, desc, thumb, text)
    }
}
