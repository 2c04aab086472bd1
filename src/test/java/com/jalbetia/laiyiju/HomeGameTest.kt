/*
 * Robolectric tests drive the home tab, the game list and search, and the in-app web page host,
 * after TestServer.ensure and a logged-in phone number. Each test launches a screen, waits for
 * server data to show, taps what a user would tap, and checks the intent or activity that tap
 * starts. firstOf and webView find a page's WebView in the view tree, and tapRow climbs from a
 * text to the row that takes its click. The page-host tests call the "android" JavaScript bridge
 * directly, and read back the script the app last evaluated in the page.
 */
package com.jalbetia.laiyiju

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.jalbetia.laiyiju.act.MainActivity
import com.jalbetia.laiyiju.act.WebViewActivity
import com.jalbetia.laiyiju.act.game.GameListActivity
import com.jalbetia.laiyiju.act.game.GameRoomListActivity
import com.jalbetia.laiyiju.act.game.SearchGameActivity
import com.jalbetia.laiyiju.act.my.RechargeActivity
import com.lxj.androidktx.widget.EditLayout
import org.robolectric.Robolectric
import com.jalbetia.laiyiju.act.moment.TopicDetailActivity
import com.jalbetia.laiyiju.global.Util
import com.jalbetia.laiyiju.vm.SystemVM
import com.lxj.androidktx.base.WebActivity
import com.lxj.androidktx.core.sp
import com.lxj.androidktx.okhttp.OkExt
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.youth.banner.Banner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Searches depth-first, parent before children, and returns the first view of the class that is
 * itself VISIBLE. Only the match is checked for visibility, so a visible view under a GONE parent
 * is still found. It returns null when nothing matches.
 */
fun <T : View> View.firstOf(cls: Class<T>): T? {
    if (cls.isInstance(this) && visibility == View.VISIBLE) return cls.cast(this)
    if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).firstOf(cls)?.let { return it }
    return null
}

/**
 * The !! throws when the window holds no visible WebView, so callers need a page that has already
 * been inflated.
 */
fun Activity.webView() = window.decorView.firstOf(WebView::class.java)!!

/** Taps the nearest clickable view holding [text], as a finger on a list row does. */
fun Activity.tapRow(text: String) {
    // first() throws when no view shows the text.
    var v: View = window.decorView.findText(text).first()
    // Climbs to the nearest clickable ancestor, as a touch would be taken by it. If no ancestor is
    // clickable, the cast fails once the walk passes the top View.
    while (!v.isClickable) v = v.parent as View
    v.performClick()
    idle()
}


/**
 * The qualifiers fix a 360x720dp xxhdpi screen, so layouts, and which rows exist, measure the same
 * on every run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xxhdpi")
class HomeGameTest {
    @Before
    fun server() {
        TestServer.ensure()
        SystemVM.init() // as WelcomeActivity does, on the main thread
    }

    /** B1: the home tab shows banners, games and topics; each opens its page. */
    @Test
    fun homeFeedOpensGamesTopicsAndMore() {
        // Each test uses its own phone number, so server-side state from one test does not leak
        // into another.
        login("13900000101")
        val main = launch(MainActivity::class.java)
        waitUntil { main.shows("五子棋") && main.shows("开黑组队") }
        // Called only for its effect; the intent it returns is not used.
        startedIntent()
        main.tapRow("五子棋")
        val web = launchNext(WebViewActivity::class.java)
        val url = shadowOf(web.webView()).lastLoadedUrl
        // The game id 1 comes from the tapped 五子棋 row. The trailing "&" means more query
        // parameters follow the id.
        assertTrue(url.startsWith("https://h5.example/static/game.html?hideNav=yes&id=1&"))
        // The token is read from the same shared preferences key the app writes, with "" as the
        // default.
        assertTrue(url.contains("token=" + main.sp().getString("token", "")))
        main.tapRow("开黑组队")
        assertEquals("1", launchNext(TopicDetailActivity::class.java).intent.getStringExtra("id"))
        main.window.decorView.findText("更多 >")[0].performClick()
        launchNext(GameListActivity::class.java)
        // a banner opens its page and reports the click
        val sent = java.util.concurrent.CopyOnWriteArrayList<String>()
        // Wraps the shared client so every request made through OkExt after this line records its
        // path. The list is copy-on-write because OkHttp may run interceptors off the main thread
        // while the test reads the list.
        OkExt.okHttpClient = OkExt.okHttpClient.newBuilder().addInterceptor { sent += it.request().url().encodedPath(); it.proceed(it.request()) }.build()
        // ViewPager2's first child is its internal RecyclerView, whose children are the banner
        // pages.
        val pages = main.findViewById<Banner<*, *>>(R.id.banner).viewPager2.getChildAt(0) as ViewGroup
        waitUntil { pages.childCount > 0 }
        pages.getChildAt(0).performClick()
        assertEquals(WebActivity::class.java.name, startedIntent().component!!.className)
        waitUntil { "/api/home/advClick" in sent }
        // pull to refresh loads the home data again; the recommend block follows checkOnline
        sent.clear()
        main.findViewById<SmartRefreshLayout>(R.id.smartRefresh).autoRefresh()
        waitUntil { "/api/home/adv" in sent }
        // LiveData delivers setValue to active observers at once, so the visibility can be read
        // right after each assignment.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.llRecommend).visibility)
        SystemVM.checkOnline.value = false
        assertEquals(View.GONE, main.findViewById<View>(R.id.llRecommend).visibility)
        // Puts true back, because SystemVM is a shared object whose value would otherwise carry
        // into later code.
        SystemVM.checkOnline.value = true
    }

    /** B3, B4: games by category, the detail page, and search from the list. */
    @Test
    fun gameListByCategoryAndSearch() {
        login("13900000103")
        val list = launch(GameListActivity::class.java)
        waitUntil { list.shows("棋牌") && list.shows("斗地主") }
        // 跳一跳 is in another category, so the default category must not list it.
        assertFalse(list.shows("跳一跳"))
        list.tapRow("休闲")
        waitUntil { list.shows("跳一跳") && !list.shows("斗地主") }
        startedIntent()
        // Takes the first 详情 on the screen, which the URL check below expects to be game id 3.
        list.window.decorView.findText("详情")[0].performClick()
        val url = shadowOf(launchNext(WebViewActivity::class.java).webView()).lastLoadedUrl
        // The first argument makes a failing assertion print the loaded URL.
        assertTrue(url, url.startsWith("https://h5.app.example/static/game.html?hideNav=yes&id=3&token="))
        list.findViewById<View>(R.id.tvSearch).performClick()
        val search = launchNext(SearchGameActivity::class.java)
        val edit = search.findViewById<EditLayout>(R.id.etLayout).editText
        // A blank query is checked right away without waiting, so no result may appear even after
        // a search.
        edit.setText("  ")
        search.tap("搜索")
        assertFalse(search.shows("五子棋"))
        // A partial name matches 五子棋 but not 斗地主.
        edit.setText("五子")
        search.tap("搜索")
        waitUntil { search.shows("五子棋") }
        assertFalse(search.shows("斗地主"))
        search.tapRow("五子棋")
        assertTrue(shadowOf(launchNext(WebViewActivity::class.java).webView()).lastLoadedUrl.startsWith("https://h5.example/static/game.html?hideNav=yes&id=1&"))
    }

    private fun h5(method: String, type: String = "", url: String = ""): WebViewActivity {
        Util.startH5("http://h5.example/static/game.html?id=1")
        val web = launchNext(WebViewActivity::class.java)
        val bridge = shadowOf(web.webView()).getJavascriptInterface("android") as WebViewActivity.AndroidInterface
        bridge.h5ToApp("""{"id":"1","method":"$method","data":{"type":"$type","url":"$url","title":"t","desc":"d"}}""")
        // Runs the work the bridge call posted, so its effect can be checked when this returns.
        idle()
        return web
    }

    /** B7: each h5ToApp method does what its branch says (a create-room link without a title too). */
    @Test
    fun pageHostBridge() {
        login("13900000104")
        startedIntent()
        assertTrue(h5("exit").isFinishing)
        assertTrue(h5("restart").isFinishing)
        assertTrue(h5("share").shows("分享到"))
        h5("navigate", "app", "profile")
        // profile gives an Int extra 3, while home?index=1 below gives a String extra "1". Each
        // case reads its own type.
        startedIntent().let { assertEquals(MainActivity::class.java.name, it.component!!.className); assertEquals(3, it.getIntExtra("index", 0)) }
        h5("navigate", "app", "home?index=1")
        startedIntent().let { assertEquals(MainActivity::class.java.name, it.component!!.className); assertEquals("1", it.getStringExtra("index")) }
        h5("navigate", "app", "personal?uid=2")
        assertEquals("2", startedIntent().getStringExtra("uid"))
        h5("navigate", "app", "recharge")
        assertEquals(RechargeActivity::class.java.name, startedIntent().component!!.className)
        // The title is percent-encoded 五子棋, as a page would send it.
        h5("navigate", "app", "moreroom?gameId=1&title=%E4%BA%94%E5%AD%90%E6%A3%8B")
        assertEquals("1", launchNext(GameRoomListActivity::class.java).intent.getStringExtra("gameId"))
        h5("navigate", "h5", "http://h5.example/static/helpdetail.html?id=2")
        // The existing id=2 query is kept and the token is appended after it.
        assertTrue(shadowOf(launchNext(WebViewActivity::class.java).webView()).lastLoadedUrl.startsWith("https://h5.example/static/helpdetail.html?id=2&token="))
        val web = h5("navigate", "app", "createroom?gameId=1&title=%E4%BA%94%E5%AD%90%E6%A3%8B")
        waitUntil { web.shows("创建房间") && web.shows("五子棋") }
        // With no title, the create-room view still opens.
        val untitled = h5("navigate", "app", "createroom?gameId=1")
        waitUntil { untitled.shows("创建房间") }
    }

    /** B7: the app tells the page of its right button, back, front and background. */
    @Test
    fun pageHostCallsThePage() {
        login("13900000105")
        startedIntent()
        Util.startH5("http://h5.example/a.html?x=1", rightIconRes = R.mipmap.ic_back, finishOnBack = false)
        // Builds the activity from the intent startH5 sent. The controller is kept so the activity
        // can be paused later.
        val c = Robolectric.buildActivity(WebViewActivity::class.java, startedIntent()).setup()
        val web = c.get()
        // Each call reads the latest evaluated script, so every check below sees only the newest
        // call into the page.
        val js = { shadowOf(web.webView()).lastEvaluatedJavascript }
        // Resuming the page in setup already reports onFront.
        assertTrue(js(), js().contains("onFront"))
        web.findViewById<View>(R.id.ivRight).performClick()
        assertTrue(js(), js().startsWith("appToH5(") && js().contains("onRightBtnClick"))
        web.onBackPressed()
        assertTrue(js().contains("onBackPressed"))
        // With finishOnBack = false, back is passed to the page and does not finish the activity.
        assertFalse(web.isFinishing)
        c.pause()
        assertTrue(js().contains("onBackground"))
    }
}
