// Stand-in for AndroidKTX's WebActivity (com.lxj.androidktx.base): a WebView screen with an optional title bar, showing a url or HTML.
package com.lxj.androidktx.base

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lxj.androidktx.AndroidKTX
import com.lxj.androidktx.core.dp2px

class WebActivity : AppCompatActivity() {
    companion object {
        fun start(title: String? = null, url: String? = null, content: String? = null, hideTitleBar: Boolean = false) {
            AndroidKTX.context.startActivity(Intent(AndroidKTX.context, WebActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("title", title).putExtra("url", url).putExtra("content", content).putExtra("hideTitleBar", hideTitleBar))
        }
    }

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = WebViewClient()
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            if (!intent.getBooleanExtra("hideTitleBar", false)) addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setBackgroundColor(Color.WHITE)
                addView(TextView(context).apply {
                    text = "‹"
                    textSize = 28f
                    setPadding(dp2px(16f), 0, dp2px(16f), 0)
                    setOnClickListener { onBackPressed() }
                })
                addView(TextView(context).apply {
                    text = intent.getStringExtra("title")
                    textSize = 17f
                    setTextColor(Color.BLACK)
                })
            }, -1, dp2px(48f))
            addView(webView, LinearLayout.LayoutParams(-1, 0, 1f))
        })
        intent.getStringExtra("url")?.let { webView.loadUrl(it) }
            ?: webView.loadDataWithBaseURL(null, intent.getStringExtra("content").orEmpty(), "text/html", "utf-8", null)
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }
}
