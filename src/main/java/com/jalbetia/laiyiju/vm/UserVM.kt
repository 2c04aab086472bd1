/*
 * Performs user-account requests (SMS codes, login, profile edits, teen mode, phone change,
 * real-name check, third-party binding) and pages through the users who liked a moment. Each
 * operation checks input locally, posts a form to an endpoint, and publishes the outcome on its
 * own StateLiveData; on an error reply it posts the message there and ends its block with null
 * (false in checkThirdBind). Logins that succeed pass through saveUser, which stores the token and
 * user and starts IM and system setup. Many writes read the current user from AppVM.userData, so
 * that user must already be loaded. The like list reads momentId, which must be set before load.
 */
package com.jalbetia.laiyiju.vm

import com.blankj.utilcode.util.RegexUtils
import com.blankj.utilcode.util.ToastUtils
import com.lxj.androidktx.core.putObject
import com.lxj.androidktx.core.putString
import com.lxj.androidktx.core.sp
import com.lxj.androidktx.livedata.StateLiveData
import com.lxj.androidktx.okhttp.http
import com.lxj.androidktx.okhttp.post
import com.jalbetia.laiyiju.act.LoginActivity
import com.jalbetia.laiyiju.global.BaseResponse
import com.jalbetia.laiyiju.vm.im.ImVM
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Holds one StateLiveData per operation, so a screen observes only the result it triggered;
 * thirdBindResult is the one shared by two operations.
 */
class UserVM : PagerListVM<SimpleUserInfo>() {

    //发送短信
    val sendSmsCodeResult = StateLiveData<Any>()
    val loginResult = StateLiveData<User>()

    /**
     * The phone format is checked before any request; a bad number shows a toast and posts nothing
     * to sendSmsCodeResult.
     */
    fun sendSmsCode(phone: String, type: String = "0") {
        if (!RegexUtils.isMobileSimple(phone)) {
            ToastUtils.showShort("请输入正确的手机号")
            return
        }
        sendSmsCodeResult.launchAndSmartPost {
            "sys/sendMobileCode".http()
                .params(mapOf("mobile" to phone, "buisType" to type))
                .post<BaseResponse<Any>>().await().run {
                    // Only a reply that is present and flagged as an error posts an error; a null
                    // reply passes through as the null result.
                    if (this != null && isError()) {
                        sendSmsCodeResult.postError(msg)
                        return@launchAndSmartPost null
                    } else this
                }
        }
    }

    /**
     * A verification code is required only when loginType is "mb"; for other types the empty check
     * is skipped.
     */
    fun login(loginType: String = "mb", mobile: String, vCode: String? = null, isThird: Boolean = false) {
        if (loginType == "mb") {
            if (vCode.isNullOrEmpty()) {
                ToastUtils.showShort("验证码不能为空")
                return
            }
        }
        // The code is verified first, and the login request is sent only after that check has not
        // failed.
        loginResult.launchAndSmartPost {
            //验证验证码是否正确
            val resVerify = "sys/verifyMobileCode".http().params(mapOf("mobile" to mobile, "vCode" to vCode!!)).post<BaseResponse<Boolean>>().await()
            // Only an explicit false model stops the login; a null reply or a null model falls
            // through to the login request.
            if (resVerify?.model == false) {
                loginResult.postError("验证码错误")
                return@launchAndSmartPost null
            } else {
                // The form always carries loginType and sPhone; vCode is added only when present.
                val map = hashMapOf<String, Any>("loginType" to loginType, "sPhone" to mobile)
                vCode?.let {
                    map["vCode"] = vCode
                }
                if (isThird) {
                    // The thirdId is openid for "wx" and uid for every other type; a missing
                    // thirdLoginData becomes the string "null" through toString.
                    map["thirdId"] = LoginActivity.thirdLoginData?.run { if (loginType == "wx") openid else uid }.toString()
                    map["sPhoto"] = LoginActivity.thirdLoginData?.iconurl.toString()
                    map["sNickName"] = LoginActivity.thirdLoginData?.screen_name.toString()
                }
                val res = "sys/login".http()
                    .params(map, true).post<BaseResponse<User>>().await()
                // As in sendSmsCode, a null reply is not treated as an error here.
                if (res != null && !res.isSuccess()) {
                    loginResult.postError(res.msg)
                    return@launchAndSmartPost null
                }
                saveUser(res?.model!!)
                res?.model
            }
        }
    }

    /**
     * Order matters: the token and user are stored and AppVM.userData is posted before the IM
     * login and SystemVM.init run.
     */
    private fun saveUser(user: User) {
        // A user without an access token stores an empty string rather than removing the key.
        sp().putString("token", user.accessToken ?: "")
        sp().putObject("user", user)
        AppVM.userData.postValueAndSuccess(user)
        ImVM.login(user.toImUserDto())
        SystemVM.init()
    }

    /**
     * Only the non-null arguments are sent, so a call such as modifyUserInfo(gender = "1") changes
     * just the sSex field.
     */
    fun modifyUserInfo(gender: String? = null, nickname: String? = null, birthday: String? = null, cons: String? = null, avatarPath: String? = null, backgrounds: List<String>? = null) {
        nickname?.let {
            // Counts weighted length per character: Chinese characters count 2 and others 1.
            // "张三abc" gives 2+2+1+1+1 = 7; eight Chinese characters give 16 and are rejected.
            var len = 0
            it.forEach {
                len += if (RegexUtils.isZh(it.toString())) 2 else 1
            }
            if (len > 14) {
                ToastUtils.showShort("最多14个字符，中文算2个字符")
                return
            }
        }
        modifyResult.launchAndSmartPost {
            // The id comes from the user currently held in AppVM.userData; if none is loaded, the
            // string "null" is sent.
            val map = hashMapOf<String, Any>("id" to AppVM.userData.value?.id.toString())
            gender?.let {
                map["sSex"] = gender
            }
            nickname?.let {
                map["sNickName"] = nickname
            }
            birthday?.let {
                map["dBirthday"] = birthday
            }
            cons?.let {
                map["sCons"] = cons
            }
            backgrounds?.let {
                map["sBackgroundImg"] = it
            }
            // The avatar upload needs a signature first; if either the signature or the upload
            // fails, the profile request is never sent.
            if (!avatarPath.isNullOrEmpty()) {
                val signInfo = UploadVM.getUploadSign(avatarPath).await()?.model ?: run {
                    modifyResult.postError("oss签名获取失败")
                    return@launchAndSmartPost null
                }
                val avatar = UploadVM.upload(signInfo, avatarPath).await()
                if (avatar.isNullOrEmpty()) {
                    modifyResult.postError("头像上传失败")
                    return@launchAndSmartPost null
                } else {
                    map["sPhoto"] = avatar
                }
            }
            // When params gets true as its second argument, it also receives the whole map,
            // including the list in sBackgroundImg.
            val res = "user/modifyUserInfo".http().params(map, true).post<BaseResponse<Boolean>>().await()
            if (res != null && !res.isSuccess()) {
                modifyResult.postError(res.msg)
                return@launchAndSmartPost null
            }
            // After a successful save, AppVM.getUser() is called; error paths return before
            // reaching it.
            AppVM.getUser()
            res?.model
        }
    }


    //修改用户资料
    val modifyResult = StateLiveData<Boolean>()


    //退出
    fun logout() {
    }


    //点赞列表
    var momentId: String = ""

    //点赞列表
    override fun load() {
        // Runs in GlobalScope, so the request is not bound to this view model's lifetime;
        // processData receives the model or null.
        GlobalScope.launch {
            // Sends the current page and pageSize together with momentId, so momentId must be set
            // before load is called.
            val res = "moment/like/queryMomentsLikes".http().params(mapOf("momentId" to momentId, "pageNum" to page, "pageSize" to pageSize)).post<BaseResponse<ListWrapper<SimpleUserInfo>>>().await()
            processData(res?.model)
        }
    }

    //用户和关系资料
    val userResult = StateLiveData<User>()
    /**
     * Any error reply is shown with a fixed message instead of the server's msg.
     */
    fun getUser(uid: String) {
        userResult.launchAndSmartPost {
            val res = "user/getOtherUserInfo".http().params(mapOf("uid" to uid)).post<BaseResponse<User>>().await()
            if (res != null && res.isError()) {
                userResult.postError("用户信息获取失败")
                return@launchAndSmartPost null
            }
            res?.model
        }
    }


    //开启/关闭青少年模式
    val openChildModeResult = StateLiveData<Any>()
    val closeChildModeResult = StateLiveData<Any>()
    /**
     * Teen-mode calls take mobile and uid from AppVM.userData; the value "" is only a non-null
     * marker of success, since the data type is Any.
     */
    fun openChildMode(code: String) {
        openChildModeResult.launchAndSmartPost {
            "user/ado/open".http().params(mapOf("mobile" to AppVM.userData.value?.sPhone.toString(), "uid" to AppVM.userData.value?.id.toString(), "pwd" to code), true).post<BaseResponse<Any>>().await().run {
                // Unlike sendSmsCode, a missing reply also counts as an error and posts a null
                // message.
                if (this == null || isError()) {
                    openChildModeResult.postError(this?.msg)
                    return@launchAndSmartPost null
                }
                AppVM.getUser()
                ""
            }
        }
    }

    /**
     * Mirrors openChildMode, sending pwd to the close endpoint.
     */
    fun closeChildMode(pwd: String) {
        closeChildModeResult.launchAndSmartPost {
            "user/ado/close".http().params(mapOf("mobile" to AppVM.userData.value?.sPhone.toString(), "uid" to AppVM.userData.value?.id.toString(), "pwd" to pwd), true).post<BaseResponse<Any>>().await().run {
                if (this == null || isError()) {
                    closeChildModeResult.postError(this?.msg)
                    return@launchAndSmartPost null
                }
                AppVM.getUser()
                ""
            }
        }
    }

    val resetChildModeResult = StateLiveData<Any>()
    /**
     * The reset sends both the new pwd and the code; success again yields "" and calls
     * AppVM.getUser().
     */
    fun resetChildModePsw(pwd: String, code: String) {
        resetChildModeResult.launchAndSmartPost {
            "user/ado/rest".http().params(mapOf("mobile" to AppVM.userData.value?.sPhone.toString(), "uid" to AppVM.userData.value?.id.toString(), "code" to code, "pwd" to pwd), true).post<BaseResponse<Any>>().await().run {
                if (this == null || isError()) {
                    resetChildModeResult.postError(this?.msg)
                    return@launchAndSmartPost null
                }
                AppVM.getUser()
                ""
            }
        }
    }


    val currentMember = StateLiveData<CurrentMember>()
    /**
     * Unlike the other calls, it passes true to launchAndSmartPost and gets its data from
     * fetchCurrentMember.
     */
    fun loadCurrentMember() {
        currentMember.launchAndSmartPost(true) {
            fetchCurrentMember()
        }
    }

    //验证原手机号的验证码
    val verifyCodeResult = StateLiveData<Boolean>()
    /**
     * An error reply with an empty msg falls back to a fixed message; a null reply yields a null
     * result without an error.
     */
    fun verifyCode(mobile: String, code: String) {
        verifyCodeResult.launchAndSmartPost {
            "sys/verifyMobileCode".http().params(mapOf("mobile" to mobile, "vCode" to code)).post<BaseResponse<Boolean>>().await().run {
                if (this != null && isError()) {
                    verifyCodeResult.postError(msg.ifEmpty { "验证码错误" })
                    return@launchAndSmartPost null
                }
                this?.model
            }
        }
    }

    //修改手机号
    val changePhoneResult = StateLiveData<Any>()
    /**
     * The new mobile and its code are sent together; success calls AppVM.getUser() and yields "".
     */
    fun changePhone(mobile: String, code: String) {
        changePhoneResult.launchAndSmartPost {
            "user/changeUserMobile".http().params(mapOf("mobile" to mobile, "vCode" to code)).post<BaseResponse<Any>>().await().run {
                if (this == null || isError()) {
                    changePhoneResult.postError(this?.msg)
                    return@launchAndSmartPost null
                }
                AppVM.getUser()
                ""
            }
        }
    }

    val submitAuth = StateLiveData<Any>()
    /**
     * Sends the name and ID number as entered, with no local format check.
     */
    fun submitRealAuth(name: String, idcard: String) {
        submitAuth.launchAndSmartPost {
            "faceid/idVer".http().params(mapOf("name" to name, "idCardNo" to idcard)).post<BaseResponse<Any>>().await().run {
                if (this == null || isError()) {
                    submitAuth.postError(this?.msg)
                    return@launchAndSmartPost null
                }
                AppVM.getUser()
                ""
            }
        }
    }

    val thirdBindResult = StateLiveData<Boolean>()
    /**
     * Uses the same sys/login endpoint as login, but with only third-party fields, so a known
     * account is saved and logged in at once.
     */
    fun checkThirdBind(thirdId: String, loginType: String, photo: String, nickname: String, unionId: String = "") {
        thirdBindResult.launchAndSmartPost {
            "sys/login".http().params(mapOf("loginType" to loginType, "thirdId" to thirdId, "sPhoto" to photo, "sNickName" to nickname, "unionId" to unionId), true)
                .post<BaseResponse<User>>().await().run {
                    if (this != null && isError()) {
                        thirdBindResult.postError(msg)
                        // This path returns false rather than null, so observers of
                        // thirdBindResult get a value on this failure as well.
                        return@launchAndSmartPost false
                    }
                    this?.model?.let {
                        saveUser(it)
                    }
                    // Returns true even when the model is null, and in that case no user is saved;
                    // no reply gives null, an error.
                    this?.let { true }
                }
        }
    }

    /**
     * Shares thirdBindResult with checkThirdBind, so one observer sees the outcome of both; the
     * openId is sent under the "code" key.
     */
    fun bindThirdPlatform(thirdId: String, loginType: String, openId: String, unionId: String = "") {
        thirdBindResult.launchAndSmartPost {
            "user/bindThirdPlatform".http().params(mapOf("loginType" to loginType, "thirdId" to thirdId, "code" to openId, "unionId" to unionId), true).post<BaseResponse<Any>>().await().run {
                if (this == null || isError()) {
                    thirdBindResult.postError(this?.msg)
                    return@launchAndSmartPost null
                }
                // After a successful bind, AppVM.getWalletInfo() is called instead of
                // AppVM.getUser().
                AppVM.getWalletInfo()
                true
            }
        }
    }

    val unbindThirdResult = StateLiveData<Boolean>()
    /**
     * The unbind needs a verification code, sent as vCode; success calls AppVM.getWalletInfo() and
     * yields true.
     */
    fun unbindThirdPlatform(code: String, loginType: String) {
        unbindThirdResult.launchAndSmartPost {
            "user/unbindThirdPlatform".http().params(mapOf("loginType" to loginType, "vCode" to code), true).post<BaseResponse<Any>>().await().run {
                if (this == null || isError()) {
                    unbindThirdResult.postError(this?.msg)
                    return@launchAndSmartPost null
                }
                AppVM.getWalletInfo()
                true
            }
        }
    }


}
