package com.jalbetia.laiyiju

import com.jalbetia.laiyiju.act.MainActivity
import com.jalbetia.laiyiju.act.WelcomeActivity
import com.lxj.androidktx.core.sp
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xxhdpi")
class StartTest {
    @Before
    fun server() = TestServer.ensure()

    /** A1: first launch asks for consent; agreeing is remembered and goes on to the main screen. */
    @Test
    fun consentAgreeGoesOnAndIsRemembered() {
        val welcome = launch(WelcomeActivity::class.java)
        assertTrue(welcome.shows("服务协议和隐私政策"))
        welcome.tap("同意并继续")
        waitUntil { welcome.isFinishing }
        assertTrue(welcome.sp().getBoolean("has_agree_private", false))
        launchNext(MainActivity::class.java)
    }

    /** A1: declining closes the welcome screen and starts nothing. */
    @Test
    fun consentDeclineCloses() {
        val welcome = launch(WelcomeActivity::class.java)
        welcome.tap("不同意")
        assertTrue(welcome.isFinishing)
        assertFalse(welcome.sp().getBoolean("has_agree_private", false))
    }
}
