// Stand-in for AndroidKTX's SuperWebView (com.lxj.androidktx.widget): a WebView that reports its scrolling.
package com.lxj.androidktx.widget

import android.content.Context
import android.webkit.WebView

class SuperWebView(context: Context) : WebView(context) {
    interface OnScrollChangeListener {
        fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int)
    }

    private var listener: OnScrollChangeListener? = null

    fun setMOnScrollChangeListener(l: OnScrollChangeListener?) {
        listener = l
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        listener?.onScrollChanged(l, t, oldl, oldt)
    }
}
