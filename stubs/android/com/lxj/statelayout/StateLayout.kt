// Stand-in for StateLayout (com.lxj.statelayout): a FrameLayout switching between content, loading, empty and error views.
package com.lxj.statelayout

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

class StateLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var content: View? = null
    private val loading: View = ProgressBar(context)
    private var empty: View = text("暂无数据").apply { id = R.id.text }
    private val error: View = text("加载失败，点击重试").apply { setOnClickListener { showLoading(); retry?.invoke() } }
    private var retry: (() -> Unit)? = null
    private var loadingOnce = false
    private var shownContent = false

    init {
        listOf(loading, empty, error).forEach { addState(it) }
    }

    private fun text(s: String) = TextView(context).apply { text = s; gravity = Gravity.CENTER }

    private fun addState(v: View) {
        v.visibility = GONE
        addView(v, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        if (childCount > 3) content = getChildAt(3)
    }

    fun config(
        emptyLayoutId: Int? = null, emptyText: String? = null,
        showLoadingOnce: Boolean? = null, retry: (() -> Unit)? = null
    ): StateLayout {
        emptyLayoutId?.let {
            val shown = this.empty.visibility
            removeView(this.empty)
            this.empty = LayoutInflater.from(context).inflate(it, this, false)
            addView(this.empty)
            this.empty.visibility = shown
        }
        emptyText?.let { this.empty.findViewById<TextView>(R.id.text)?.text = it }
        showLoadingOnce?.let { loadingOnce = it }
        retry?.let { this.retry = it }
        return this
    }

    /** Puts this layout in [view]'s place in its parent, holding [view] as the content. */
    fun wrap(view: View?): StateLayout {
        if (view == null) return this
        (view.parent as? ViewGroup)?.let { p ->
            val i = p.indexOfChild(view)
            p.removeView(view)
            p.addView(this, i, view.layoutParams)
        }
        content = view
        addView(view, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        return this
    }

    fun wrap(activity: Activity) = wrap(activity.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0))

    private fun show(v: View?) {
        for (s in listOf(content, loading, empty, error)) s?.visibility = if (s === v) VISIBLE else GONE
    }

    fun showLoading() = apply { if (!(loadingOnce && shownContent)) show(loading) }
    fun showContent() = apply { shownContent = true; show(content) }
    fun showEmpty() = apply { show(empty) }
    fun showError() = apply { show(error) }
}
