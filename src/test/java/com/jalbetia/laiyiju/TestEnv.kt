package com.jalbetia.laiyiju

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.blankj.utilcode.util.ToastUtils
import com.jalbetia.laiyiju.vm.AppVM
import com.jalbetia.laiyiju.vm.UserVM
import com.lxj.androidktx.okhttp.OkExt
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.Socket
import java.time.Duration

/** Test helpers: stubs/server as the app's backend, main-looper waits, and screen lookups. */
object TestServer {
    private val log = File(System.getProperty("server.log", "target/server.log"))

    /** Starts stubs/server on the port that res/values/config.xml names, unless it already runs. */
    fun ensure() {
        if (open()) return
        log.parentFile?.mkdirs()
        val process = ProcessBuilder("node", "stubs/server/server.js")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val end = System.currentTimeMillis() + 15000
        while (!open()) {
            if (System.currentTimeMillis() > end) fail("stubs/server did not start: " + log.readText())
            Thread.sleep(100)
        }
    }

    private fun open() = try { Socket("localhost", 9099).close(); true } catch (e: Exception) { false }

    /** Where the server's console output has got to, so a later [smsCode] reads only what follows. */
    fun mark() = log.length()

    /** The SMS code the server printed for this phone after [from]. */
    fun smsCode(phone: String, from: Long): String {
        var code: String? = null
        waitUntil { code = Regex("SMS code for $phone: (\\d+)").find(log.readText().substring(from.toInt()))?.groupValues?.get(1); code != null }
        return code!!
    }
}

/** Runs the main looper (and what background threads post to it) until [cond] holds. */
fun waitUntil(timeoutMs: Long = 15000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        if (System.currentTimeMillis() > end) fail("timed out")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}

/** Idles the main looper for [ms] of clock time. */
fun idle(ms: Long = 300) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}

fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
    Robolectric.buildActivity(cls, intent ?: Intent(RuntimeEnvironment.getApplication(), cls)).setup().get()
        .also { idle() }

/** Starts the activity the app last asked to start, asserting its class. */
fun <T : Activity> launchNext(cls: Class<T>): T {
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        ?: fail("no activity started") as Nothing
    if (intent.component?.className != cls.name) fail("started ${intent.component?.className}, not ${cls.name}")
    return launch(cls, intent)
}

/** The latest toast's text, also for toasts that show it in a view of their own (ToastUtils). */
fun lastToast(): String? = ShadowToast.getLatestToast()?.let { t -> t.view?.findText("")?.firstOrNull()?.text?.toString() } ?: ShadowToast.getTextOfLatestToast()?.toString()

/** The next activity the app started and the test has not taken yet. */
fun startedIntent() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

/** Clicks the view [id] inside this view and lets the main looper run. */
fun View.click(id: Int) { findViewById<View>(id).performClick(); idle() }
fun Activity.click(id: Int) = window.decorView.click(id)

/** The visible TextViews under [root] whose text contains [text]. */
fun View.findText(text: String): List<TextView> {
    val out = ArrayList<TextView>()
    fun walk(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.toString().contains(text)) out.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(this)
    return out
}

fun Activity.shows(text: String) = window.decorView.findText(text).isNotEmpty()

/** Taps the visible view whose whole text is [text]. */
fun Activity.tap(text: String) {
    window.decorView.findText(text).firstOrNull { it.text.toString() == text }?.performClick() ?: fail("no \"$text\" to tap")
    idle()
}

/** Runs [f] with the server unreachable, as with no network. */
fun offline(f: () -> Unit) {
    val urls = HashMap(OkExt.baseUrlMap)
    OkExt.baseUrlMap.replaceAll { _, _ -> "http://localhost:1/" }
    try { f() } finally { OkExt.baseUrlMap.putAll(urls) }
}

/** Logs in as [phone] through the app's own UserVM, with the code stubs/server printed. */
fun login(phone: String) {
    TestServer.ensure()
    val userVM = UserVM()
    val from = TestServer.mark()
    userVM.sendSmsCode(phone)
    userVM.login(mobile = phone, vCode = TestServer.smsCode(phone, from))
    waitUntil { AppVM.userData.value?.sPhone == phone && AppVM.userData.value!!.accessToken.isNotEmpty() }
}
