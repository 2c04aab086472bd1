/*
 * Robolectric UI tests for sign-in, profile, phone, real-name, payout-account and social flows,
 * driving real activities against TestServer. ScreenTest holds the shared helpers: typing into
 * fields, reading row values, clicking by text, waiting for toasts, reading the SMS codes the
 * server issued, and a full login that waits for user and wallet. Each test uses its own phone
 * number. Share.testLoginData, which supplies the third-party sign-in result, is cleared in
 * finally blocks so later tests don't see it.
 */
package com.jalbetia.laiyiju

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalbetia.laiyiju.act.BindPhoneActivity
import com.jalbetia.laiyiju.act.LoginActivity
import com.jalbetia.laiyiju.act.MainActivity
import com.jalbetia.laiyiju.act.SmsCodeActivity
import com.jalbetia.laiyiju.act.WebViewActivity
import com.jalbetia.laiyiju.act.WelcomeActivity
import com.jalbetia.laiyiju.act.im.SearchUserActivity
import com.jalbetia.laiyiju.act.moment.EditInfoActivity
import com.jalbetia.laiyiju.act.moment.PersonalCenterActivity
import com.jalbetia.laiyiju.act.my.AccountSecureActivity
import com.jalbetia.laiyiju.act.my.BindPayActivity
import com.jalbetia.laiyiju.act.my.FocusFansVistorActivity
import com.jalbetia.laiyiju.act.my.RealAuthActivity
import com.jalbetia.laiyiju.act.setting.SettingActivity
import com.jalbetia.laiyiju.vm.AppVM
import com.jalbetia.laiyiju.vm.FriendApiVM
import com.jalbetia.laiyiju.vm.SystemVM
import com.jalbetia.laiyiju.vm.UserVM
import com.lxj.androidktx.core.putBoolean
import com.lxj.androidktx.core.sp
import com.lxj.androidktx.share.LoginData
import com.lxj.androidktx.share.Share
import com.lxj.androidktx.widget.EditLayout
import com.lxj.androidktx.widget.SuperLayout
import com.tencent.imsdk.v2.V2TIMManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Screen helpers shared by the account and settings tests. */
abstract class ScreenTest {
    /**
     * A getter, so each use reads the current test's application.
     */
    val app get() = RuntimeEnvironment.getApplication()

    /**
     * JUnit runs this before every test of each subclass.
     */
    @Before
    fun server() {
        TestServer.ensure()
        SystemVM.kefuIds // first touched on the main thread, as the app's start does
    }

    /**
     * EditLayout rows are typed through their inner EditText. Any other view must be a TextView,
     * or the cast throws.
     */
    fun Activity.type(id: Int, s: String) = findViewById<View>(id).let { (if (it is EditLayout) it.editText else it as TextView).setText(s) }
    /**
     * Reads the right-hand text of a SuperLayout row, which the screens use for values like the
     * phone number or 已绑定.
     */
    fun Activity.right(id: Int) = findViewById<SuperLayout>(id).rightTextView().text.toString()


    /** Clicks the view showing [text], or the nearest parent that takes clicks. */
    fun Activity.press(text: String) {
        // Takes the first view whose text equals text exactly; if none matches, first throws.
        var v: View = window.decorView.findText(text).first { it.text.toString() == text }
        // Climbs to the nearest ancestor with a click listener. If there is none, the walk reaches
        // the decor view, whose parent is not a View, and the cast throws.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        idle()
    }

    /**
     * Waits for the toast instead of reading it once, since many messages arrive only after a
     * network reply.
     */
    fun toast(t: String) = waitUntil { lastToast() == t }

    /** Types the code stubs/server printed for [phone] into the four boxes of a code screen. */
    fun Activity.enterCode(phone: String, from: Long) = TestServer.smsCode(phone, from)
        .forEachIndexed { i, c -> type(listOf(R.id.et1, R.id.et2, R.id.et3, R.id.et4)[i], c.toString()) }

    /** Sends a code through [send] and types it into [id]. */
    fun Activity.codeInto(id: Int, phone: String, send: () -> Unit) {
        // The mark is taken before the send, so the code looked up is the one this send produced.
        val from = TestServer.mark()
        send()
        type(id, TestServer.smsCode(phone, from))
    }

    /** Logs in and loads the user and wallet, as MainActivity does after LoginSuccess. */
    fun loginFull(phone: String) {
        login(phone)
        AppVM.getUser()
        // Waits until the wallet info for the same uid as the user has loaded.
        waitUntil { AppVM.walletInfoData.value?.uid == AppVM.userData.value?.id }
    }
}

/**
 * A fixed 360×720 dp xxhdpi screen keeps layouts the same on every run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xxhdpi")
class AccountTest : ScreenTest() {
    /** A3: the send button waits for a valid number, consent comes first, the code logs in and closes both screens. */
    @Test
    fun smsLogin() {
        val phone = "13911110001"
        val login = launch(LoginActivity::class.java)
        // Seven digits leave the send button disabled.
        login.type(R.id.etPhone, "1391111")
        assertFalse(login.findViewById<View>(R.id.btnSendCode).isEnabled)
        login.type(R.id.etPhone, phone)
        // Marked before the send so that enterCode later types this send's code.
        val from = TestServer.mark()
        login.click(R.id.btnSendCode)
        // The consent dialog comes before any code is sent, and confirming it sends the code.
        assertTrue(login.shows("需同意 服务协议 和 隐私政策"))
        login.tap("确定")
        toast("验证码已发送")
        val sms = launchNext(SmsCodeActivity::class.java)
        assertTrue(sms.shows("短信验证码已发送至  $phone"))
        val resend = sms.findViewById<TextView>(R.id.tvResend)
        assertFalse(resend.isEnabled)
        // Advances the main looper's clock by 61 seconds without real waiting, past the resend
        // countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(resend.isEnabled && resend.text.toString() == "重新发送")
        sms.enterCode(phone, from)
        // Both the code screen and the login screen finish on success.
        waitUntil { sms.isFinishing && login.isFinishing }
        toast("登录成功")
        assertTrue(sms.sp().getString("token", "")!!.isNotEmpty())
        assertEquals(phone, AppVM.userData.value?.sPhone)
        // The IM login user equals the app user id in text form.
        assertEquals(AppVM.userData.value?.id.toString(), V2TIMManager.getLoginUser())
    }

    /** A3 errors: a wrong code, an empty code, and a malformed number each show the code's message. */
    @Test
    fun smsLoginErrors() {
        val phone = "13911110002"
        // A five-digit number is refused before any code is sent.
        UserVM().sendSmsCode("12345")
        toast("请输入正确的手机号")
        // Opens the code screen directly with the phone extra, skipping the login screen.
        val sms = launch(SmsCodeActivity::class.java, Intent(app, SmsCodeActivity::class.java).putExtra("phone", phone))
        sms.click(R.id.tvResend)
        toast("验证码已发送")
        // Filling all four boxes submits the code, here "xxxx".
        listOf(R.id.et1, R.id.et2, R.id.et3, R.id.et4).forEach { sms.type(it, "x") }
        toast("验证码错误")
        assertFalse(sms.isFinishing)
        // An empty code goes straight to UserVM.login.
        UserVM().login(mobile = phone, vCode = "")
        toast("验证码不能为空")
    }

    /** A4 + A5: an unbound WeChat account binds a phone, then signs in alone; the help page opens. */
    @Test
    fun thirdPartyLoginBindsPhone() {
        val phone = "13911110003"
        // Set before the tap so the sign-in returns these ids and name.
        Share.testLoginData = LoginData(openid = "wx-o-3", unionid = "wx-u-3", iconurl = "", screen_name = "微信用户")
        try {
            var login = launch(LoginActivity::class.java)
            login.click(R.id.ivWx)
            val bind = launchNext(BindPhoneActivity::class.java)
            bind.type(R.id.etPhone, phone)
            val from = TestServer.mark()
            bind.click(R.id.btnSendCode)
            val sms = launchNext(SmsCodeActivity::class.java)
            sms.enterCode(phone, from)
            waitUntil { sms.isFinishing && bind.isFinishing && login.isFinishing }
            assertEquals("微信用户", AppVM.userData.value?.sNickName)
            // After logout, the same ids sign in without the bind step, to the phone bound above.
            AppVM.logout()
            login = launch(LoginActivity::class.java)
            login.click(R.id.ivWx)
            waitUntil { login.isFinishing }
            assertEquals(phone, AppVM.userData.value?.sPhone)
            login.click(R.id.tvHelp)
            // The help link starts WebViewActivity with the page in the url extra.
            val web = startedIntent()!!
            assertEquals(WebViewActivity::class.java.name, web.component?.className)
            assertTrue(web.getStringExtra("url")!!.startsWith("https://h5.app.example/static/help.html"))
        } finally {
            Share.testLoginData = null
        }
    }

    /** A2: start-up fetches the system data, opens the main screen, then the notification's chat and the link's friend request. */
    @Test
    fun startUpOpensMainChatAndDeepLink() {
        login("13911110004")
        // Marks the privacy agreement as accepted so the welcome screen goes on.
        app.sp().putBoolean("has_agree_private", true)
        // The deep link asks to befriend uid 2, and the extras open the chat with user 9.
        launch(WelcomeActivity::class.java, Intent(app, WelcomeActivity::class.java).setData(Uri.parse("laiyiju://open?action=addFriend&uid=2"))
            .putExtra("goto", "chat").putExtra("targetId", "9").putExtra("isC2C", true))
        toast("已发送好友申请")
        val chat = startedIntent()!!
        assertEquals("9", chat.getStringExtra("targetId"))
        assertTrue(chat.getBooleanExtra("isC2C", false))
        assertEquals(MainActivity::class.java.name, startedIntent()!!.component?.className)
        // The service ids, online check and mode list load in the background and are awaited
        // together.
        waitUntil { SystemVM.kefuIds.value == listOf("9") && SystemVM.checkOnline.value == true && !SystemVM.modeList.value.isNullOrEmpty() }
    }

    /** A6 + A7: settings log out and open login; logged out, the gate sends "mine" entries to the login screen. */
    @Test
    fun logoutAndLoginGate() {
        login("13911110005")
        val setting = launch(SettingActivity::class.java)
        setting.tap("退出登录")
        // Logging out starts the login screen and finishes the settings screen.
        assertEquals(LoginActivity::class.java.name, startedIntent()!!.component?.className)
        assertTrue(setting.isFinishing)
        waitUntil { AppVM.userData.value == null }
        assertFalse(AppVM.isLogin())
        // The IM session is closed too.
        assertNull(V2TIMManager.getLoginUser())
        // An Int index of 3 opens the mine tab through MainActivity.selectTab.
        val main = launch(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("index", 3))
        // Drains the intents the main screen started, so the next startedIntent comes from the
        // click below.
        while (startedIntent() != null) Unit
        assertTrue(main.shows("点击头像登录"))
        // While logged out, the wallet entry goes to login.
        main.click(R.id.tvQianBao)
        assertEquals(LoginActivity::class.java.name, startedIntent()!!.component?.className)
    }

    /** A8: from the own profile, edit nickname, gender, birthday, avatar and background images. */
    @Test
    fun editProfile() {
        loginFull("13911110006")
        val me = AppVM.userData.value!!
        // The own uid, as a string, opens the own centre, which offers edit.
        val center = launch(PersonalCenterActivity::class.java, Intent(app, PersonalCenterActivity::class.java).putExtra("uid", me.id.toString()))
        center.click(R.id.edit)
        val edit = launchNext(EditInfoActivity::class.java)
        edit.click(R.id.slName)
        edit.type(R.id.content, "新名字")
        edit.tap("确定")
        toast("修改成功")
        // The row shows the new name only after the server accepts it.
        waitUntil { edit.right(R.id.slName) == "新名字" }
        edit.click(R.id.slGender)
        edit.tap("女")
        edit.tap("确定")
        waitUntil { edit.right(R.id.slGender) == "女" }
        edit.click(R.id.slBirthday)
        // Confirming the default date still saves a birthday. The saved constellation ends with 座
        // and ends the birthday row.
        edit.tap("确定")
        waitUntil { AppVM.userData.value?.sCons?.endsWith("座") == true }
        assertTrue(edit.right(R.id.slBirthday).endsWith(AppVM.userData.value!!.sCons!!))
        edit.click(R.id.ivAvatar)
        pick(edit, "avatar")
        // The avatar url points at the server's uploaded files.
        waitUntil { AppVM.userData.value?.sPhoto?.contains("/files/") == true }
        val rv = edit.findViewById<RecyclerView>(R.id.rvImage)
        // The first cell of the image list opens the picker for a background image.
        rv.getChildAt(0).performClick()
        idle()
        pick(edit, "bg")
        waitUntil { AppVM.userData.value?.sBackgroundImg?.size == 1 }
        // With one background, the first cell is that image, and tapping it offers 删除.
        rv.getChildAt(0).performClick()
        idle()
        edit.tap("删除")
        waitUntil { AppVM.userData.value?.sBackgroundImg?.isEmpty() == true }
        // An empty background list still leaves one item in the adapter.
        assertEquals(1, rv.adapter!!.itemCount)
    }

    /** A8 errors: an over-long nickname is stopped in the app, an empty one by the server. */
    @Test
    fun nicknameRules() {
        loginFull("13911110007")
        val edit = launch(EditInfoActivity::class.java)
        edit.click(R.id.slName)
        // Eight Chinese characters count as 16 against the limit of 14, so the app refuses them.
        edit.type(R.id.content, "一二三四五六七八")
        edit.tap("确定")
        toast("最多14个字符，中文算2个字符")
        edit.click(R.id.slName)
        // A lone space reaches the server, which answers 昵称不能为空.
        edit.type(R.id.content, " ")
        edit.tap("确定")
        toast("昵称不能为空")
    }

    /** Answers the image picker the screen opened with a small picture. */
    private fun pick(act: Activity, name: String) {
        val f = File(act.cacheDir, "$name.png")
        // A 4×4 PNG written to the cache dir is the picked image.
        f.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Null if the screen opened no picker, and the next line then fails on req.intent.
        val req = shadowOf(act).nextStartedActivityForResult
        // Returns RESULT_OK with the file's URI to the request the screen made.
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        idle()
    }

    /** A9: the code to the old number, then the new number with its code; a taken number, no code or a wrong one is refused. */
    @Test
    fun changePhone() {
        val old = "13911110008"
        val new = "13911110018"
        loginFull(old)
        val secure = launch(AccountSecureActivity::class.java)
        assertEquals(old, secure.right(R.id.slPhone))
        secure.click(R.id.slPhone)
        secure.tap("下一步")
        // Checked at once, without waiting, because an empty code is refused before any request.
        assertEquals("验证码不能为空", lastToast())
        secure.codeInto(R.id.etCode, old) { secure.click(R.id.btnSend) }
        // Keeps the right code to retype after the wrong one.
        val code = secure.findViewById<TextView>(R.id.etCode).text.toString()
        secure.type(R.id.etCode, "x")
        secure.tap("下一步")
        toast("验证码错误")
        // A wrong code keeps the screen on the first step.
        assertFalse(secure.shows("绑定新手机"))
        secure.type(R.id.etCode, code)
        secure.tap("下一步")
        waitUntil { secure.shows("绑定新手机") }
        // A number the server reports as already bound, used to check the refusal.
        secure.type(R.id.etPhone, "13800000002")
        secure.codeInto(R.id.etCode, "13800000002") { secure.click(R.id.btnSend) }
        secure.tap("确定修改")
        toast("该手机号已被绑定")
        secure.type(R.id.etPhone, new)
        secure.codeInto(R.id.etCode, new) { secure.click(R.id.btnSend) }
        secure.tap("确定修改")
        toast("更改成功")
        waitUntil { secure.right(R.id.slPhone) == new }
    }

    /** A10: the form checks name and length, the server the number; a verified user sees the form read-only. */
    @Test
    fun realNameVerification() {
        loginFull("13911110009")
        val secure = launch(AccountSecureActivity::class.java)
        assertEquals("未实名", secure.right(R.id.slRealAuth))
        secure.click(R.id.slRealAuth)
        val auth = launchNext(RealAuthActivity::class.java)
        auth.tap("提交认证")
        assertEquals("名字不能为空", lastToast())
        auth.type(R.id.etName, "张三")
        // Ten digits fail the length check before any request.
        auth.type(R.id.etIdcard, "1101051990")
        auth.tap("提交认证")
        assertEquals("身份证号长度不正确", lastToast())
        // The right length, so it reaches the server. It differs from the accepted number only in
        // the final character.
        auth.type(R.id.etIdcard, "110105199003071230")
        auth.tap("提交认证")
        toast("身份证号码格式不正确")
        auth.type(R.id.etIdcard, "110105199003071239")
        auth.tap("提交认证")
        toast("提交成功")
        assertTrue(auth.isFinishing)
        waitUntil { secure.right(R.id.slRealAuth) == "已实名" }
        // A verified user's form hides submit and shows the saved number.
        val again = launch(RealAuthActivity::class.java)
        assertFalse(again.shows("提交认证"))
        assertTrue(again.shows("110105199003071239"))
    }

    /** A11 + A12: bind WeChat through sign-in and Alipay through the form, then unbind each with an SMS code. */
    @Test
    fun payoutAccounts() {
        val phone = "13911110010"
        loginFull(phone)
        val secure = launch(AccountSecureActivity::class.java)
        assertEquals("去绑定", secure.right(R.id.slWechat))
        // Set only around the tap that starts sign-in, and cleared in finally.
        Share.testLoginData = LoginData(openid = "wx-o-10", unionid = "wx-u-10")
        try {
            secure.findViewById<SuperLayout>(R.id.slWechat).rightTextView().performClick()
        } finally {
            Share.testLoginData = null
        }
        waitUntil { secure.right(R.id.slWechat) == "已绑定" }
        // Tapping the bound row opens the unbind dialog.
        secure.findViewById<SuperLayout>(R.id.slWechat).rightTextView().performClick()
        idle()
        assertTrue(secure.shows("解绑微信"))
        secure.codeInto(R.id.etCode, phone) { secure.click(R.id.btnSend) }
        secure.tap("确认解绑")
        toast("解绑成功")
        waitUntil { secure.right(R.id.slWechat) == "去绑定" }

        secure.findViewById<SuperLayout>(R.id.slAlipay).rightTextView().performClick()
        val bind = launchNext(BindPayActivity::class.java)
        assertTrue(bind.shows("绑定支付宝"))
        bind.type(R.id.elName, "李四")
        bind.type(R.id.elAccount, "lisi@example.com")
        bind.tap("确认绑定")
        toast("绑定成功")
        waitUntil { bind.isFinishing }
        waitUntil { secure.right(R.id.slAlipay) == "已绑定" }
        secure.findViewById<SuperLayout>(R.id.slAlipay).rightTextView().performClick()
        idle()
        assertTrue(secure.shows("解绑支付宝"))
        secure.tap("确认解绑")
        // The unbind dialog refuses an empty code before sending.
        assertEquals("验证码不能为空", lastToast())
        secure.codeInto(R.id.etCode, phone) { secure.click(R.id.btnSend) }
        secure.tap("确认解绑")
        toast("解绑成功")
        waitUntil { secure.right(R.id.slAlipay) == "去绑定" }
        // The bind form, opened with type "zfb" and left empty, refuses to submit.
        launch(BindPayActivity::class.java, Intent(app, BindPayActivity::class.java).putExtra("type", "zfb")).tap("确认绑定")
        toast("请输入账号")
    }

    /** A13: own centre (id copy, QR) and another user's (profile, moments, friend request). */
    @Test
    fun personalCentre() {
        loginFull("13911110011")
        val me = AppVM.userData.value!!
        val main = launch(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("index", 3))
        // Drains the intents the main screen started at launch.
        while (startedIntent() != null) Unit
        main.click(R.id.rlHead)
        val own = launchNext(PersonalCenterActivity::class.java)
        assertTrue(own.shows(me.sNickName!!))
        own.findViewById<View>(R.id.userid).performClick()
        assertEquals("已复制", lastToast())
        val clip = own.getSystemService(ClipboardManager::class.java).primaryClip!!
        // Copying puts sIde on the clipboard.
        assertEquals(me.sIde, clip.getItemAt(0).text.toString())
        own.click(R.id.qr)
        assertTrue(own.findViewById<View>(R.id.ivQr).isShown)
        // The own centre has no add-friend button.
        assertFalse(own.findViewById<View>(R.id.btnAddFriend).isShown)

        val other = launch(PersonalCenterActivity::class.java, Intent(app, PersonalCenterActivity::class.java).putExtra("uid", "2"))
        // Waits for user 2's nickname and a moment from their feed.
        waitUntil { other.shows("阿橘") }
        waitUntil { other.shows("今晚一起开黑，有人吗？") }
        other.click(R.id.btnAddFriend)
        assertTrue(other.shows("发送申请"))
        other.tap("发送申请")
        toast("已发送好友申请")
    }

    /** A14 + A15 + A16: search a user (history kept), follow them, and see follows, fans and visitors. */
    @Test
    fun searchFollowAndLists() {
        val b = "13911110022"
        // b signs in once first. The main user signs in after it, so that user is current for the
        // search.
        login(b)
        loginFull("13911110012")
        val me = AppVM.userData.value!!.id!!
        val search = launch(SearchUserActivity::class.java)
        search.type(R.id.etLayout, "路人甲")
        search.click(R.id.tvSearch)
        waitUntil { search.shows("关注Ta") }
        search.tap("关注Ta")
        // Following asks for confirmation first.
        assertTrue(search.shows("互关后即成为好友"))
        search.tap("确定")
        waitUntil { search.shows("已关注") }
        val again = launch(SearchUserActivity::class.java)
        // A new search screen lists the earlier query as history.
        assertTrue(again.shows("路人甲"))
        // Pressing the history entry searches it again.
        again.press("路人甲")
        waitUntil { again.shows("已关注") }
        again.type(R.id.etLayout, "")
        // With the field empty, clear-history removes the entry.
        again.click(R.id.tvClearHistory)
        assertFalse(again.shows("路人甲"))

        login(b)
        // As b, viewing the main user's profile and following them gives that user one visitor and
        // one fan.
        val visit = UserVM().apply { getUser(me.toString()) }
        val follow = FriendApiVM().apply { focus(me) }
        // Both requests have answered once each result holds a value.
        waitUntil { visit.userResult.value != null && follow.focusResult.value != null }
        login("13911110012")
        val lists = launch(FocusFansVistorActivity::class.java, Intent(app, FocusFansVistorActivity::class.java).putExtra("index", 0))
        waitUntil { lists.shows("我的关注(1)") && lists.shows("路人甲") }
        lists.tap("粉丝")
        waitUntil { lists.shows("我的粉丝(1)") && lists.shows("用户0022") }
        lists.tap("访客")
        // A second view with b's name appears, beside the fans entry, once the visitor list shows
        // the visit.
        waitUntil { lists.window.decorView.findText("用户0022").size == 2 }
    }
}
