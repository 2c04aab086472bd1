/*
 * Hosts a web page or a raw HTML string in an AgentWeb-managed SuperWebView, with the screen's
 * look and behavior set by intent extras that the companion start function writes. On launch,
 * onCreate applies orientation and fullscreen, initView styles the title bar and initData calls
 * loadData, which builds agentWeb, adds a scroll listener that recolors the title bar and
 * registers the JavaScript bridge. The page talks to the app through h5ToApp with a JSON message,
 * which closes the screen, opens a share popup or routes to app screens and other H5 pages. The
 * app sends onRightBtnClick, onBackPressed, onFront and onBackground to the page's appToH5
 * function. Because agentWeb is assigned only in loadData, the back and lifecycle overrides rely
 * on loadData having run first.
 */
package com.jalbetia.laiyiju.act

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ScreenUtils
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.just.agentweb.AgentWeb
import com.just.agentweb.WebChromeClient
import com.lxj.androidktx.AndroidKTX
import com.lxj.androidktx.base.AdaptActivity
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.color
import com.lxj.androidktx.core.dp2px
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.margin
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.parseQueryParams
import com.lxj.androidktx.core.startActivity
import com.lxj.androidktx.core.toJson
import com.lxj.androidktx.core.visible
import com.lxj.androidktx.widget.SuperWebView
import com.lxj.xpopup.XPopup
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.game.GameRoomDetailActivity
import com.jalbetia.laiyiju.act.game.GameRoomListActivity
import com.jalbetia.laiyiju.act.moment.PersonalCenterActivity
import com.jalbetia.laiyiju.act.my.RechargeActivity
import com.jalbetia.laiyiju.global.Util
import com.jalbetia.laiyiju.pop.CreateRoomPopup
import com.jalbetia.laiyiju.pop.ShareH5Popup
import com.jalbetia.laiyiju.vm.Game
import com.jalbetia.laiyiju.vm.GameRoomVM
import java.net.URLDecoder

class WebViewActivity : AdaptActivity() {
    /**
     * Reading this before loadData assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var agentWeb: AgentWeb
    val enableCache by lazy { intent.getBooleanExtra("enableCache", false) }

    /**
     * Gson fills this by field name from the JSON string the page passes to h5ToApp, and method
     * selects which branch runs.
     */
    data class JsParam(
        var id: String = "",
        var method: String = "",
        var success: String = "yes",
        var data: JsData
    )

    /**
     * In navigate, type is "app" or "h5" and url is a route or page address that may carry a query
     * string. In share, url, title and desc describe the link to share.
     */
    data class JsData(
        var type: String = "",
        var url: String = "",
        var title: String = "",
        var desc: String = ""
    )

    inner class AndroidInterface {
        /**
         * WebView calls this on its own background thread, not the main thread.
         */
        @JavascriptInterface
        fun h5ToApp(param: String) {
            LogUtils.json(param)
            val dateFormat = "yyyy-MM-dd HH:mm:ss"
            var gson = GsonBuilder().setDateFormat(dateFormat).create()
            // The anonymous TypeToken subclass carries the full JsParam type. Malformed JSON makes
            // fromJson throw, and the exception leaves this call.
            val jsParam: JsParam = gson.fromJson(param, object : TypeToken<JsParam>() {}.type)
            // A method value with no branch here does nothing. "exit" and "restart" both just
            // close this screen.
            when (jsParam.method) {
                "exit" -> finish()

                "share" -> {
                    XPopup.Builder(this@WebViewActivity)
                        .asCustom(
                            ShareH5Popup(
                                this@WebViewActivity,
                                jsParam.data.url,
                                jsParam.data.title,
                                jsParam.data.desc
                            )
                        )
                        .show()
                }

                "restart" -> finish()

                "navigate" -> {
                    // Splits the query string of url into a map, so a url like
                    // "createroom?gameId=7&title=x" gives map["gameId"] = "7". The pairs list
                    // carries the same entries so they can be passed as activity extras.
                    val map = jsParam.data.url.parseQueryParams()
                    val queryParam = map.map { Pair(it.key, it.value) }
                    // Routes are matched by prefix, so "home?index=1" takes the home branch and
                    // passes index as an extra. An unknown type or an unmatched prefix does
                    // nothing.
                    if (jsParam.data.type == "app") {
                        if (jsParam.data.url.startsWith("home")) {
                            // CLEAR_TOP brings an existing MainActivity to the front and removes
                            // the activities above it in its task.
                            startActivity<MainActivity>(
                                flag = Intent.FLAG_ACTIVITY_CLEAR_TOP,
                                bundle = queryParam.toTypedArray()
                            )
                        } else if (jsParam.data.url.startsWith("profile")) {
                            // The query is ignored for profile, and MainActivity always opens with
                            // index 3.
                            startActivity<MainActivity>(
                                flag = Intent.FLAG_ACTIVITY_CLEAR_TOP,
                                bundle = arrayOf("index" to 3)
                            )
                        } else if (jsParam.data.url.startsWith("personal")) {
                            startActivity<PersonalCenterActivity>(bundle = queryParam.toTypedArray())
                        } else if (jsParam.data.url.startsWith("recharge")) {
                            startActivity<RechargeActivity>(bundle = queryParam.toTypedArray())
                        } else if (jsParam.data.url.startsWith("gameroom")) {
                            // The "gameroom" and "moreroom" prefixes both open the same list
                            // screen with the query as extras.
                            startActivity<GameRoomListActivity>(bundle = queryParam.toTypedArray())
                        } else if (jsParam.data.url.startsWith("moreroom")) {
                            startActivity<GameRoomListActivity>(bundle = queryParam.toTypedArray())
                        } else if (jsParam.data.url.startsWith("createroom")) {
                            // Opens a room-creation popup for the game named in the query. The
                            // title is URL-decoded, and a missing title becomes "". Its callback
                            // opens the detail screen with the created room's id.
                            // isDestroyOnDismiss(true) frees the popup after it closes.
                            XPopup.Builder(this@WebViewActivity)
                                .isDestroyOnDismiss(true)
                                .asCustom(
                                    CreateRoomPopup(
                                        this@WebViewActivity,
                                        Game(
                                            map["gameId"],
                                            null,
                                            null,
                                            null,
                                            URLDecoder.decode(map["title"] ?: "")
                                        ),
                                        { startActivity<GameRoomDetailActivity>(bundle = arrayOf("roomId" to it.id)) }
                                    )
                                ).show()
                        } else if (jsParam.data.url.startsWith("teammatch")) {
                            // team matching is not handled by the app
                        } else if (jsParam.data.url.startsWith("joinroom")) {
                            // A missing roomId is sent as "". This call starts nothing directly:
                            // the joinRoomResult observer set up in initData opens the room detail
                            // on success.
                            gameRoomVM.joinRoom(map["roomId"] ?: "", null)
                        }
                    } else if (jsParam.data.type == "h5") {
                        // Matching uses contains, so these three pages are recognized even with a
                        // query string or a path in front. They open with isFadeTitle = true, and
                        // every other H5 url opens with startH5's defaults.
                        if (jsParam.data.url.contains("helpdetail.html") || jsParam.data.url.contains("msgdetail.html") || jsParam.data.url.contains(
                                "gamesame.html"
                            )
                        ) {
                            Util.startH5(jsParam.data.url, isFadeTitle = true)
                        } else {
                            Util.startH5(jsParam.data.url)
                        }
                    }
                }
            }
        }
    }

    /**
     * Each flag falls back to the default shown here when the extra is absent. start writes every
     * one except rightIconRes, which it writes only when nonzero.
     */
    val hideTitleBar by lazy { intent.getBooleanExtra("hideTitleBar", false) }
    val landscape by lazy { intent.getBooleanExtra("landscape", false) }
    val isWhite by lazy { intent.getBooleanExtra("isWhite", true) }
    val fullscreen by lazy { intent.getBooleanExtra("fullscreen", false) }
    val fixTitleBar by lazy { intent.getBooleanExtra("fixTitleBar", false) }
    val isFadeTitle by lazy { intent.getBooleanExtra("isFadeTitle", true) }
    val finishOnBack by lazy { intent.getBooleanExtra("finishOnBack", true) }
    /**
     * A value of 0 means no right icon, and setupTitle then leaves ivRight untouched.
     */
    val rightIconRes by lazy { intent.getIntExtra("rightIconRes", 0) }
    val url by lazy { intent.getStringExtra("url") }
    val title by lazy { intent.getStringExtra("title") }
    val content by lazy { intent.getStringExtra("content") }
    /**
     * setupTitle and loadData look up rlTitleBar, fakeTitleBar, ivBack, tvTitle, ivRight and
     * webViewParent in this layout.
     */
    override fun getLayoutId() = R.layout.activity_webview
    override fun initView() {
        setupTitle()
    }

    /**
     * Orientation and fullscreen are applied before super.onCreate runs the base activity's setup.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (landscape) {
            ScreenUtils.setLandscape(this)
        } else {
            ScreenUtils.setPortrait(this)
        }
        if (fullscreen) {
            ScreenUtils.setFullScreen(this)
        }
        super.onCreate(savedInstanceState)
    }

    /**
     * loadData runs first so agentWeb exists. The observer then uses loadingPopupView for
     * joinRoomResult and opens the room detail with the result's value as roomId.
     */
    override fun initData() {
        loadData(url, content)
        loadingPopupView.observeState(this, gameRoomVM.joinRoomResult, onSuccess = {
            startActivity<GameRoomDetailActivity>(bundle = arrayOf("roomId" to "${gameRoomVM.joinRoomResult.value}"))
        })
    }

    /**
     * Once a page reports its title, tvTitle shows it only when no title extra was given. The
     * empty string that start passes by default counts as no title.
     */
    private val mWebChromeClient: WebChromeClient = object : WebChromeClient() {

        override fun onReceivedTitle(view: WebView?, receivedTitle: String?) {
            super.onReceivedTitle(view, receivedTitle)
            if (title.isNullOrEmpty())
                findViewById<TextView>(R.id.tvTitle).text = receivedTitle
        }
    }

    /**
     * There are three styles: the bar is hidden, fixed and white, or laid over the page. A fixed
     * bar pushes the web view down by 70pt so content starts below it. An overlay bar starts
     * transparent, with white or dark icons chosen by isWhite, and the scroll listener in loadData
     * changes it later.
     */
    fun setupTitle() {
        if (hideTitleBar) {
            findViewById<RelativeLayout>(R.id.rlTitleBar).gone()
        } else {
            if (fixTitleBar) {
                findViewById<FrameLayout>(R.id.webViewParent).margin(
                    topMargin = AdaptScreenUtils.pt2Px(70f)
                )
                findViewById<ImageView>(R.id.ivBack).setImageResource(R.mipmap.ic_back)
                findViewById<TextView>(R.id.tvTitle).setTextColor(color(R.color.first_text))
                findViewById<RelativeLayout>(R.id.rlTitleBar).setBackgroundColor(Color.WHITE)
                findViewById<View>(R.id.fakeTitleBar).setBackgroundColor(Color.WHITE)
            } else {
                if (isWhite) {
                    findViewById<ImageView>(R.id.ivBack).setImageResource(R.mipmap.ic_back_white)
                    findViewById<TextView>(R.id.tvTitle).setTextColor(Color.WHITE)
                } else {
                    findViewById<ImageView>(R.id.ivBack).setImageResource(R.mipmap.ic_back)
                    findViewById<TextView>(R.id.tvTitle).setTextColor(color(R.color.first_text))
                }
            }
            // The back icon closes the screen directly and skips the web-history check that
            // onBackPressed does.
            findViewById<ImageView>(R.id.ivBack).click { finish() }
            findViewById<TextView>(R.id.tvTitle).text = title
            if (rightIconRes != 0) {
                findViewById<ImageView>(R.id.ivRight).run {
                    visible()
                    setImageResource(rightIconRes)
                    // The click first runs the callback passed to start, if any, and then tells
                    // the page with method "onRightBtnClick" and data "filter".
                    click {
                        onRightClickAction?.invoke()
                        // quickCallJs calls the page's global appToH5 function with the JSON
                        // string as its only argument.
                        agentWeb.jsAccessEntrace.quickCallJs(
                            "appToH5",
                            mapOf(
                                "id" to "1",
                                "success" to "yes",
                                "method" to "onRightBtnClick",
                                "data" to "filter"
                            ).toJson()
                        )
                    }
                }
            }
        }
    }

    /**
     * With a non-empty url the page loads from the network. Otherwise go(null) starts an empty
     * view and the content string is loaded as HTML. Both paths then set the cache mode, attach
     * the scroll listener and register the bridge, and every later call that uses agentWeb depends
     * on this.
     */
    fun loadData(url: String, content: String) {
        if (url.isNotEmpty()) {
            agentWeb = AgentWeb.with(this)//传入Activity or Fragment
                .setAgentWebParent(findViewById<FrameLayout>(R.id.webViewParent), FrameLayout.LayoutParams(-1, -1))//传入AgentWeb 的父控件 ，如果父控件为 RelativeLayout ， 那么第二参数需要传入 RelativeLayout.LayoutParams ,第一个参数和第二个参数应该对应。
                .useDefaultIndicator(color(R.color.colorPrimary), dp2px(1f))// 使用默认进度条
                .setWebView(SuperWebView(this))
                .setWebChromeClient(mWebChromeClient)
                .createAgentWeb()
                .ready()
                .go(url)
        } else {
            agentWeb = AgentWeb.with(this)//传入Activity or Fragment
                .setAgentWebParent(findViewById<FrameLayout>(R.id.webViewParent), FrameLayout.LayoutParams(-1, -1))//传入AgentWeb 的父控件 ，如果父控件为 RelativeLayout ， 那么第二参数需要传入 RelativeLayout.LayoutParams ,第一个参数和第二个参数应该对应。
                .useDefaultIndicator(color(R.color.colorPrimary), dp2px(1f))// 使用默认进度条
                .setWebChromeClient(mWebChromeClient)
                .setWebView(SuperWebView(this))
                .createAgentWeb()
                .ready()
                .go(null)
            // The empty base URL means the HTML has no origin for relative links. A null mime type
            // makes WebView treat the content as text/html.
            agentWeb.webCreator.webView.loadDataWithBaseURL(
                "",
                content,
                null,
                null,
                null
            )
        }
        // LOAD_DEFAULT lets WebView use its cache according to normal HTTP caching rules.
        agentWeb.webCreator.webView.settings.cacheMode =
            WebSettings.LOAD_DEFAULT

        (agentWeb.webCreator.webView as SuperWebView).setMOnScrollChangeListener(object :
                SuperWebView.OnScrollChangeListener {
                // t is the current vertical scroll offset in pixels, and oldt is the previous one.
                override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
                    // The hidden bar needs no styling and the fixed bar is always white, so only
                    // the overlay style reacts to scrolling.
                    if (!hideTitleBar && !fixTitleBar) {
                        // The bar turns opaque after scrolling past twice its measured height. For
                        // a 120px bar, t = 241 gives white, while t = 240 keeps it transparent.
                        if (t > findViewById<RelativeLayout>(R.id.rlTitleBar).measuredHeight * 2) {
                            findViewById<View>(R.id.fakeTitleBar).setBackgroundColor(
                                Color.WHITE
                            )
                            findViewById<RelativeLayout>(R.id.rlTitleBar).setBackgroundColor(
                                Color.WHITE
                            )
                            findViewById<ImageView>(R.id.ivBack).setImageResource(R.mipmap.ic_back)
                            findViewById<TextView>(R.id.tvTitle).setTextColor(color(R.color.first_text))
                        } else {
                            // Resource 0 removes the background, so the page shows through both
                            // bars again.
                            findViewById<View>(R.id.fakeTitleBar).setBackgroundResource(0)
                            findViewById<RelativeLayout>(R.id.rlTitleBar).setBackgroundResource(
                                0
                            )
                            if (isWhite) {
                                findViewById<ImageView>(R.id.ivBack).setImageResource(R.mipmap.ic_back_white)
                                findViewById<TextView>(R.id.tvTitle).setTextColor(Color.WHITE)
                            } else {
                                findViewById<ImageView>(R.id.ivBack).setImageResource(R.mipmap.ic_back)
                                findViewById<TextView>(R.id.tvTitle).setTextColor(
                                    color(R.color.first_text)
                                )
                            }
                        }
                    }
                }
            })

        // The name "android" is the global object name the page's script uses to reach h5ToApp.
        agentWeb.jsInterfaceHolder.addJavaObject("android", AndroidInterface())
    }

    /**
     * When finishOnBack is true, agentWeb.back() goes back in web history if it can, and the
     * activity closes only when it cannot. When it is false, the page gets an onBackPressed event
     * and the activity stays open.
     */
    override fun onBackPressed() {
        if (finishOnBack) {
            if (!agentWeb.back()) {
                super.onBackPressed()
            }
        } else {
            agentWeb.jsAccessEntrace.quickCallJs(
                "appToH5",
                mapOf(
                    "id" to "1",
                    "success" to "yes",
                    "method" to "onBackPressed",
                ).toJson()
            )
        }
    }

    /**
     * The page receives onFront before the web view is resumed.
     */
    override fun onResume() {
        agentWeb.jsAccessEntrace.quickCallJs(
            "appToH5",
            mapOf(
                "id" to "1",
                "success" to "yes",
                "method" to "onFront",
            ).toJson()
        )
        agentWeb.getWebLifeCycle().onResume()
        super.onResume()
    }

    /**
     * The page receives onBackground before the web view is paused.
     */
    override fun onPause() {
        agentWeb.jsAccessEntrace.quickCallJs(
            "appToH5",
            mapOf(
                "id" to "1",
                "success" to "yes",
                "method" to "onBackground",
            ).toJson()
        )
        agentWeb.getWebLifeCycle().onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // Releases the web view before the activity itself is torn down.
        agentWeb.getWebLifeCycle().onDestroy()
        super.onDestroy()
    }

    companion object {
        /**
         * This is held in the companion, so it outlives any one screen. Each start call replaces
         * it, and every open instance's right icon invokes the most recent one. When no action was
         * given it is null and the click only notifies the page.
         */
        var onRightClickAction: (() -> Unit)? = null
        fun start(
            title: String = "",
            url: String = "",
            content: String = "",
            hideTitleBar: Boolean = false,
            enableCache: Boolean = false,
            isFadeTitle: Boolean = false,
            fixTitleBar: Boolean = false,
            landscape: Boolean = false,
            isWhite: Boolean = true,
            fullscreen: Boolean = false,
            finishOnBack: Boolean = true,
            rightIconRes: Int = 0,
            rightIconClickAction: (() -> Unit)? = null,
        ) {
            onRightClickAction = rightIconClickAction
            // The intent starts from AndroidKTX.context instead of an activity, and NEW_TASK lets
            // a non-activity context launch it.
            val intent = Intent(AndroidKTX.context, WebViewActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("hideTitleBar", hideTitleBar)
            intent.putExtra("fixTitleBar", fixTitleBar)
            intent.putExtra("title", title)
            intent.putExtra("url", url)
            intent.putExtra("isWhite", isWhite)
            intent.putExtra("isFadeTitle", isFadeTitle)
            intent.putExtra("content", content)
            intent.putExtra("landscape", landscape)
            intent.putExtra("fullscreen", fullscreen)
            intent.putExtra("finishOnBack", finishOnBack)
            // The icon extra is written only when nonzero. An absent extra reads back as 0, which
            // means no icon.
            if (rightIconRes != 0) {
                intent.putExtra("rightIconRes", rightIconRes)
            }
            intent.putExtra("enableCache", enableCache)
            AndroidKTX.context.startActivity(intent)
        }
    }

    /**
     * The loading popup cannot be dismissed by touching outside it. It is created on first use, in
     * the observer set up in initData.
     */
    val loadingPopupView by lazy {
        XPopup.Builder(this)
            .dismissOnTouchOutside(false)
            .asLoading("")
    }
    /**
     * The view model is created lazily, the first time initData or the joinroom branch touches it.
     */
    val gameRoomVM by lazy { getVM(GameRoomVM::class.java) }
}
