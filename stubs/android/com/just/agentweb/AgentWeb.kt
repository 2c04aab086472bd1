// Stand-in for AgentWeb (com.just.agentweb): puts a WebView with a progress line into a parent and loads pages in it.
package com.just.agentweb

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import org.json.JSONObject

open class WebChromeClient : android.webkit.WebChromeClient() {
    internal var indicator: View? = null

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        indicator?.apply { scaleX = newProgress / 100f; visibility = if (newProgress < 100) View.VISIBLE else View.GONE }
    }
}

class WebCreator(val webView: WebView)

class JsAccessEntrace(private val webView: WebView) {
    /** Calls the page's function [method] with each param as a JS string. */
    fun quickCallJs(method: String, vararg params: String) {
        webView.evaluateJavascript("$method(${params.joinToString(",") { JSONObject.quote(it) }})", null)
    }
}

class JsInterfaceHolder(private val webView: WebView) {
    @SuppressLint("JavascriptInterface")
    fun addJavaObject(name: String, obj: Any) = apply { webView.addJavascriptInterface(obj, name) }
}

class WebLifeCycle(private val webView: WebView) {
    fun onResume() = webView.onResume()
    fun onPause() = webView.onPause()
    fun onDestroy() {
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
    }
}

class AgentWeb private constructor(val webCreator: WebCreator) {
    val jsAccessEntrace = JsAccessEntrace(webCreator.webView)
    val jsInterfaceHolder = JsInterfaceHolder(webCreator.webView)
    private val lifeCycle = WebLifeCycle(webCreator.webView)

    fun getWebLifeCycle() = lifeCycle
    fun ready() = this
    fun go(url: String?) = apply { if (!url.isNullOrEmpty()) webCreator.webView.loadUrl(url) }

    /** Goes back in the page history; false when there is none. */
    fun back() = webCreator.webView.run { canGoBack().also { if (it) goBack() } }

    class Builder(private val activity: Activity) {
        private var parent: ViewGroup? = null
        private var lp: ViewGroup.LayoutParams? = null
        private var color = 0
        private var height = 0
        private var webView: WebView? = null
        private var chrome: WebChromeClient? = null

        fun setAgentWebParent(v: ViewGroup, lp: ViewGroup.LayoutParams) = apply { parent = v; this.lp = lp }
        /**
         * In this stub the height is used as pixels and a color of -1 paints a white line, whereas
         * AgentWeb's own useDefaultIndicator reads the height in dp and takes -1 as its default
         * value.
         */
        fun useDefaultIndicator(color: Int, height: Int) = apply { this.color = color; this.height = height }
        fun setWebView(w: WebView) = apply { webView = w }
        fun setWebChromeClient(c: WebChromeClient) = apply { chrome = c }

        @SuppressLint("SetJavaScriptEnabled")
        fun createAgentWeb(): AgentWeb {
            val w = webView ?: WebView(activity)
            w.settings.javaScriptEnabled = true
            w.settings.domStorageEnabled = true
            w.webViewClient = WebViewClient()
            val box = FrameLayout(activity)
            box.addView(w, FrameLayout.LayoutParams(-1, -1))
            val c = chrome ?: WebChromeClient()
            if (height > 0) c.indicator = View(activity).apply { setBackgroundColor(color); pivotX = 0f; scaleX = 0f; box.addView(this, -1, height) }
            w.webChromeClient = c
            parent?.addView(box, lp)
            return AgentWeb(WebCreator(w))
        }
    }

    companion object {
        @JvmStatic
        fun with(activity: Activity) = Builder(activity)
    }
}
