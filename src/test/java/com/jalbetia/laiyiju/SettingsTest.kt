/*
 * Drives the youth-mode, settings, permission, customer-service, agreement and update screens
 * under Robolectric, asserting on shown text, toasts, started intents and ChildModeVM's shared
 * flags. Private helpers type a code into the four password boxes, tap a clickable span inside a
 * TextView, open the main screen with index 3 and its pending intents drained, and read which
 * resource an ImageView's drawable came from. The tests that turn youth mode on through UserVM
 * stop ChildModeVM's monitor before doing so. They age startTime by hand to reach the two-hour
 * lock.
 */
package com.jalbetia.laiyiju

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.jalbetia.laiyiju.act.LoginActivity
import com.jalbetia.laiyiju.act.MainActivity
import com.jalbetia.laiyiju.act.WebViewActivity
import com.jalbetia.laiyiju.act.WelcomeActivity
import com.jalbetia.laiyiju.act.childmode.ChildModeActivity
import com.jalbetia.laiyiju.act.childmode.ChildModeConfirmPswActivity
import com.jalbetia.laiyiju.act.childmode.ChildModeSetPswActivity
import com.jalbetia.laiyiju.act.im.ChatActivity
import com.jalbetia.laiyiju.act.my.AccountSecureActivity
import com.jalbetia.laiyiju.act.my.BindPayActivity
import com.jalbetia.laiyiju.act.my.BuyVIPActivity
import com.jalbetia.laiyiju.act.setting.MsgNotifySettingActivity
import com.jalbetia.laiyiju.act.setting.PermissionDetailActivity
import com.jalbetia.laiyiju.act.setting.PermissionListActivity
import com.jalbetia.laiyiju.act.setting.SettingActivity
import com.jalbetia.laiyiju.vm.AppVM
import com.jalbetia.laiyiju.vm.ChildModeVM
import com.jalbetia.laiyiju.vm.SystemVM
import com.jalbetia.laiyiju.vm.UserVM
import com.lxj.androidktx.base.WebActivity
import com.lxj.androidktx.core.putBoolean
import com.lxj.androidktx.core.sp
import com.lxj.androidktx.widget.SuperLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xxhdpi")
class SettingsTest : ScreenTest() {
    /** Clears the four password boxes, last first so nothing is sent, then types [code]. */
    private fun Activity.digits(code: String) {
        val ids = listOf(R.id.et1, R.id.et2, R.id.et3, R.id.et4)
        // Every box is emptied, starting from et4, before any new digit is typed.
        ids.reversed().forEach { type(it, "") }
        // Character i goes into box i, so a code longer than four characters would index past ids
        // and throw.
        code.forEachIndexed { i, c -> type(ids[i], c.toString()) }
        // Lets the screen react to the last digit before the caller asserts.
        idle()
    }

    /** Taps the clickable span over [word] in the text view [id]. */
    private fun Activity.span(id: Int, word: String) {
        val tv = findViewById<TextView>(id)
        // The cast throws if the view's text is not Spanned.
        val t = tv.text as Spanned
        // The lookup covers only the character after the start of word: for a word starting at
        // offset 10 it searches 11 to 12, so a span that begins one character into the word is
        // still found. first() throws if no span lies there.
        t.getSpans(t.indexOf(word) + 1, t.indexOf(word) + 2, ClickableSpan::class.java).first().onClick(tv)
        idle()
    }

    private fun mine(): MainActivity =
        launch(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("index", 3)).also { while (startedIntent() != null) Unit }

    /**
     * Robolectric's shadow reports the resource id the drawable was built from; the tests compare
     * it with the two switch icons to tell on from off.
     */
    private fun ImageView.res() = shadowOf(drawable).createdFromResId

    /** G1 + G2: the "mine" entry sets a password twice to turn youth mode on, and the password turns it off. */
    @Test
    fun youthModeOnAndOff() {
        loginFull("13922220001")
        mine().click(R.id.tvQingShaoNian)
        val mode = launchNext(ChildModeActivity::class.java)
        mode.tap("开启青少年模式")
        assertTrue(mode.isFinishing)
        val set = launchNext(ChildModeSetPswActivity::class.java)
        assertTrue(set.shows("启动青少年模式，需先设置密码"))
        set.digits("1234")
        val confirm = launchNext(ChildModeConfirmPswActivity::class.java)
        assertTrue(confirm.shows("确认密码"))
        // A confirmation that differs keeps this screen open, so the next call retypes into the
        // same boxes.
        confirm.digits("1235")
        assertEquals("两次输入的密码不一致，请重新输入", lastToast())
        confirm.digits("1234")
        toast("设置成功")
        // Both password screens must finish before the mode screen is shown again in its on state.
        waitUntil { set.isFinishing && confirm.isFinishing }
        val on = launchNext(ChildModeActivity::class.java)
        waitUntil { on.shows("青少年模式已开启") }
        assertTrue(ChildModeVM.start)

        on.tap("关闭青少年模式")
        val close = launchNext(ChildModeSetPswActivity::class.java)
        assertTrue(close.shows("关闭青少年模式时，请输入开启时设置的密码"))
        // A wrong password leaves the mode on and the same screen open for another try.
        close.digits("9999")
        toast("密码错误")
        close.digits("1234")
        toast("关闭成功")
        val off = launchNext(ChildModeActivity::class.java)
        waitUntil { off.shows("开启青少年模式") && !ChildModeVM.start }
    }

    /** Turns youth mode's clock past two hours: the lock covers this screen. */
    private fun Activity.twoHoursLater() {
        // Subtracts TwoHour plus 1000 from startTime, so the elapsed time passes TwoHour by 1000.
        // idleFor then runs whatever the main looper has queued for the next eleven seconds, which
        // is where the lock is expected to appear.
        ChildModeVM.startTime -= ChildModeVM.TwoHour + 1000
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        idle()
        assertTrue(shows("青少年模式已开启，请输入密码解除"))
    }

    /** G3: the reset popup checks code and passwords in the app, the format on the server, then resets by SMS code; the two-hour lock then opens with the new password. */
    @Test
    fun resetYouthPassword() {
        val phone = "13922220003"
        loginFull(phone)
        ChildModeVM.stopMonitor()
        // Turns youth mode on with password 2468 directly, skipping the screens used in the first
        // test.
        UserVM().openChildMode("2468")
        waitUntil { ChildModeVM.start }
        val secure = launch(AccountSecureActivity::class.java)
        secure.click(R.id.slYoung)
        assertTrue(secure.shows("确认重置"))
        secure.tap("确认重置")
        // The checks run in a fixed order: the code first, then an empty password, then a
        // mismatch. Each of these is read from lastToast() right after the tap.
        assertEquals("验证码不能为空", lastToast())
        secure.codeInto(R.id.etCode, phone) { secure.click(R.id.btnSend) }
        secure.tap("确认重置")
        assertEquals("密码不能为空", lastToast())
        secure.type(R.id.etNewPsw, "12")
        secure.type(R.id.etConfirmPsw, "21")
        secure.tap("确认重置")
        assertEquals("两次密码输入不一致", lastToast())
        secure.type(R.id.etConfirmPsw, "12")
        // "12" typed twice passes the local checks. The four-digit rule arrives from the server,
        // so this step goes through toast() instead of lastToast().
        secure.tap("确认重置")
        toast("请输入4位数字密码")
        secure.type(R.id.etNewPsw, "4321")
        secure.type(R.id.etConfirmPsw, "4321")
        secure.tap("确认重置")
        toast("密码已重置")
        // Success both closes the popup and updates the stored sYouthPwd in AppVM.userData.
        waitUntil { !secure.shows("确认重置") && AppVM.userData.value?.sYouthPwd == "4321" }
        secure.twoHoursLater()
        // The lock now accepts the new password 4321; the old 2468 is no longer the one tested.
        secure.digits("4321")
        assertFalse(secure.shows("青少年模式已开启，请输入密码解除"))
        ChildModeVM.stopMonitor()
    }

    /** G4: after two hours in youth mode the lock covers the screen until the password is typed. */
    @Test
    fun twoHourLock() {
        loginFull("13922220004")
        ChildModeVM.stopMonitor()
        UserVM().openChildMode("2468")
        waitUntil { ChildModeVM.start }
        val setting = launch(SettingActivity::class.java)
        setting.twoHoursLater()
        // A wrong password keeps the lock in place.
        setting.digits("1357")
        assertTrue(setting.shows("青少年模式已开启，请输入密码解除"))
        setting.digits("2468")
        assertFalse(setting.shows("青少年模式已开启，请输入密码解除"))
        // Unlocking clears the lock only; youth mode itself stays on.
        assertTrue(ChildModeVM.start)
        ChildModeVM.stopMonitor()
    }

    /** G5: the home tip offers youth mode when it is off; the VIP screen's tip offers to leave it when on. */
    @Test
    fun youthTips() {
        loginFull("13922220005")
        val main = mine()
        // A fresh login with youth mode off shows the home tip.
        assertTrue(main.shows("为呵护未成年人健康成长"))
        main.tap("开启青少年模式 >")
        // Only the started intent is checked; the set-password screen itself is not launched.
        assertEquals(ChildModeSetPswActivity::class.java.name, startedIntent()!!.component?.className)
        main.tap("我知道了")
        assertFalse(main.shows("为呵护未成年人健康成长"))
        ChildModeVM.stopMonitor()
        UserVM().openChildMode("1122")
        waitUntil { ChildModeVM.start }
        ChildModeVM.stopMonitor()
        val vip = launch(BuyVIPActivity::class.java)
        // Drains the intents the VIP screen starts on launch, so the check after "退出" sees only
        // the one from that tap.
        while (startedIntent() != null) Unit
        assertTrue(vip.shows("青少年模式已开启"))
        vip.tap("退出")
        assertEquals(ChildModeSetPswActivity::class.java.name, startedIntent()!!.component?.className)
    }

    /** H1 + H4: "mine" opens help and settings; settings clear the cache, open the service chat and the about page. */
    @Test
    fun settingsAndHelp() {
        loginFull("13922220006")
        val main = mine()
        main.click(R.id.tvBangzhu)
        val help = startedIntent()!!
        assertEquals(WebViewActivity::class.java.name, help.component?.className)
        assertEquals("帮助", help.getStringExtra("title"))
        assertTrue(help.getStringExtra("url")!!.startsWith("https://h5.app.example/static/help.html"))
        // Writes 4096 bytes into Glide's photo cache, so the cache size shown is not "0".
        File(Glide.getPhotoCacheDir(app), "cached").writeBytes(ByteArray(4096))
        main.click(R.id.tvSheZhi)
        val setting = launchNext(SettingActivity::class.java)
        assertNotEquals("0", setting.findViewById<TextView>(R.id.tvCache).text.toString())
        setting.press("清除缓存")
        assertEquals("0", setting.findViewById<TextView>(R.id.tvCache).text.toString())
        // Clearing shows "0" and also deletes the file from disk.
        assertFalse(File(Glide.getPhotoCacheDir(app), "cached").exists())
        // The service chat takes its target from kefuIds, so the tap waits until the server's list
        // ["9"] has loaded.
        waitUntil { SystemVM.kefuIds.value == listOf("9") }
        setting.tap("联系客服")
        val chat = startedIntent()!!
        assertEquals(ChatActivity::class.java.name, chat.component?.className)
        assertEquals("9", chat.getStringExtra("targetId"))
        setting.tap("关于我们")
        assertTrue(startedIntent()!!.getStringExtra("url")!!.contains("/static/about.html"))
    }

    /** H2: the switches show the saved config, and a tap saves the change and shows it. */
    @Test
    fun notificationSettings() {
        loginFull("13922220007")
        mine().click(R.id.tvSheZhi)
        launchNext(SettingActivity::class.java).tap("新消息通知")
        val msg = launchNext(MsgNotifySettingActivity::class.java)
        waitUntil { msg.shows("关闭后，无法收到非好友的动态互动消息") }
        val sound = msg.findViewById<SuperLayout>(R.id.slVoice).rightImageView()
        // The sound switch starts on, as read from the saved config.
        assertEquals(R.mipmap.kaiguan_icon, sound.res())
        msg.findViewById<SuperLayout>(R.id.slNotifyNoFriend).rightImageView().performClick()
        waitUntil { msg.shows("开启后，将收到非好友的动态互动消息") }
        sound.performClick()
        // Each switch saves on tap, and the new icon and hint text appear only after the reply.
        waitUntil { sound.res() == R.mipmap.wei_kai_icon }
        assertTrue(msg.shows("关闭后，无法收到好友的动态互动消息"))
    }

    /** H3: each row shows its grant, explains its purpose, and opens the system settings. */
    @Test
    fun permissions() {
        // Only the camera is granted, so the camera row shows the on icon and the misc row the off
        // icon.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        launch(SettingActivity::class.java).tap("手机权限")
        val list = launchNext(PermissionListActivity::class.java)
        assertEquals(R.mipmap.kaiguan_icon, list.findViewById<SuperLayout>(R.id.slCamera).rightImageView().res())
        assertEquals(R.mipmap.wei_kai_icon, list.findViewById<SuperLayout>(R.id.slMisc).rightImageView().res())
        // The misc row's sub-text opens the explanation, whose first line is about the microphone.
        list.findViewById<SuperLayout>(R.id.slMisc).leftSubTextView().performClick()
        val detail = launchNext(PermissionDetailActivity::class.java)
        assertTrue(detail.shows("麦克风权限使用目的"))
        val settings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + app.packageName))
        // Registers an activity for this package's app-details settings intent, so the package
        // manager can resolve it when the camera switch is tapped.
        shadowOf(app.packageManager).addResolveInfoForIntent(settings, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "settings"; name = "AppDetails" } })
        list.findViewById<SuperLayout>(R.id.slCamera).rightImageView().performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, startedIntent()!!.action)
    }

    /** H5: the payout form's service link dials customer service. */
    @Test
    fun callCustomerService() {
        // Both permissions are granted up front, so the link starts ACTION_CALL instead of asking
        // first.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE)
        val bind = launch(BindPayActivity::class.java, Intent(app, BindPayActivity::class.java).putExtra("type", "zfb"))
        bind.span(R.id.text4, "联系客服")
        val call = startedIntent()!!
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:10010", call.dataString)
    }

    /** I1: the agreement links of the consent popup, the login screen and its consent popup open the agreement pages. */
    @Test
    fun agreementPages() {
        // Asserts that the next intent opens WebActivity and returns whether its url names the
        // given page. The 《服务协议》 link maps to the name 用户协议.
        fun opened(name: String) = startedIntent()!!.also { assertEquals(WebActivity::class.java.name, it.component?.className) }
            .getStringExtra("url")!!.endsWith("helpdetail.html?name=$name")
        val welcome = launch(WelcomeActivity::class.java)
        welcome.span(R.id.hint, "《服务协议》")
        assertTrue(opened("用户协议"))
        welcome.span(R.id.hint, "《隐私政策》")
        assertTrue(opened("隐私政策"))
        val login = launch(LoginActivity::class.java)
        login.span(R.id.tvPrivate, "《用户协议》")
        assertTrue(opened("用户协议"))
        login.type(R.id.etPhone, "13922220009")
        // Sending a code from the login screen brings up the consent popup, whose tvContent holds
        // the link tapped next.
        login.click(R.id.btnSendCode)
        login.span(R.id.tvContent, "隐私政策")
        assertTrue(opened("隐私政策"))
    }

    /** I2: at start-up a newer release on the server is downloaded and handed to the installer; the same version is not. */
    @Test
    fun versionUpdate() {
        // Stores prior consent, so WelcomeActivity goes on without its consent popup.
        app.sp().putBoolean("has_agree_private", true)
        launch(WelcomeActivity::class.java)
        idle(1500)
        assertEquals(MainActivity::class.java.name, startedIntent()!!.component?.className)
        // With the installed version equal to the server's, the main screen is the only intent
        // started, and no installer follows.
        assertEquals(null, startedIntent())
        // Lowering versionName to 0.9 makes the server's release newer, which triggers the
        // download on the next launch.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "0.9"
        launch(WelcomeActivity::class.java)
        var install: Intent? = null
        // Skips any intent that is not ACTION_VIEW and keeps the first one that is.
        waitUntil { startedIntent()?.takeIf { it.action == Intent.ACTION_VIEW }?.also { install = it } != null }
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The handed-over file holds exactly the bytes the test server serves for the release.
        assertEquals("release package 1.0", File(install!!.data!!.path!!).readText())
    }
}
