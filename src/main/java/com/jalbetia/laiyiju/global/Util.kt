/*
 * Gathers UI helpers: a keyboard height cached in shared preferences, a phone call after a
 * permission prompt, opening web pages with session parameters, and emoji editing and rendering
 * for bracket codes such as [ab].
 */
package com.jalbetia.laiyiju.global

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.widget.EditText
import android.widget.TextView

import com.blankj.utilcode.constant.PermissionConstants
import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.IntentUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ToastUtils
import com.lxj.androidktx.core.putInt
import com.lxj.androidktx.core.sp
import com.jalbetia.laiyiju.act.WebViewActivity
import com.jalbetia.laiyiju.frag.im.EmojiFragment

object Util {
    fun saveKeyboardHeight(height: Int) {
        sp().putInt("keyboard_height", height)
    }

    /**
     * Falls back to 230pt converted to pixels until saveKeyboardHeight has stored a value under
     * the same key.
     */
    fun getKeyboardHeight(): Int {
        return sp().getInt("keyboard_height", AdaptScreenUtils.pt2Px(230f))
    }

    /**
     * Nothing is dialled until the user grants the phone permission group; a denial only shows a
     * toast.
     */
    fun callKefu(context: Context) {
        PermissionUtils.permission(PermissionConstants.PHONE)
            .callback(object : PermissionUtils.SimpleCallback {
                override fun onGranted() {
                    context.startActivity(IntentUtils.getCallIntent("10010"))
                }

                override fun onDenied() {
                    ToastUtils.showShort("没有拨打电话的权限")
                }
            }).request()
    }

    fun startH5(
        url: String, //打开的url
        title: String = "", // 标题
        hideTitleBar: Boolean = false, // 是否要隐藏标题栏
        isWhite: Boolean = true, //标题栏的颜色是否为白色
        rightIconRes: Int = 0, // 右侧图标
        isFadeTitle: Boolean = false, // 是否要标题栏随着h5的滚动逐渐改变
        landscape: Boolean = false, // 横屏
        fullscreen: Boolean = false, // 全屏
        fixTitleBar: Boolean = false, // 显示在标题栏下面
        finishOnBack: Boolean = true // 按返回是否关闭整个界面
    ) {
        // These pairs are appended to url with a leading ampersand, so url must already contain a
        // query string; for example ...?hideNav=yes becomes
        // ...?hideNav=yes&token=...&os=android&navHeight=... with heights converted from pt to px
        // and the token empty when none is saved.
        var m = mapOf<String, Any?>(
            "token" to sp().getString("token", ""),
            "os" to "android",
            "navHeight" to AdaptScreenUtils.pt2Px(45f),
            "batteryHeight" to AdaptScreenUtils.pt2Px(25f),
            "bottomHeight" to 0,
            "navDynamic" to isFadeTitle
        )
        // The login token goes in the query, so the page is opened over https.
        var u = url.replaceFirst(Regex("^http://"), "https://") + "&" + m.entries.map { "${it.key}=${it.value}" }.joinToString("&")
        LogUtils.e(u)
        WebViewActivity.start(
            title,
            u,
            "",
            hideTitleBar,
            true,
            isFadeTitle,
            fixTitleBar,
            landscape,
            isWhite,
            fullscreen,
            finishOnBack,
            rightIconRes
        )
    }
    //处理表情，点击删除按钮或添加表情
    fun processEmoji(et: EditText, code: String?) {
        if (code == null) { // 删除所选图标
            var index = et.selectionStart
            LogUtils.e("index: $index")
            var str = et.text.toString()
            // A missing or out-of-range cursor is treated as the end of the text.
            if (index == -1 || index > str.length) index = str.length
            // the character before the cursor; nothing left to delete at the start
            if (--index < 0) return
            // Here f is the text up to and including the character before the cursor; for "ab[ok]"
            // with the cursor at 6, index is 5 and f is the whole string.
            val f = str.substring(0..index)
            if (f.endsWith("]")) {
                // Codes hold one or two characters between brackets, so in the example the last
                // match [ok] spans 2..5 and deleting 2 to 6 leaves "ab"; a longer bracket text
                // gets only its last character removed.
                val reg = "\\[.{1,2}\\]".toRegex()
                val rs = reg.findAll(f, 0)
                val r = rs.lastOrNull()
                if (r != null) {
                    LogUtils.e("index：" + index + "   正则：" + r.range + "   " + r.value + "   " + r.groupValues)
                    et.text?.delete(r.range.first, r.range.last + 1)
                    return
                }
            }
            et.text?.delete(index, index + 1)
        } else {// 添加所选图标
            var index = et.selectionStart
            // Editing text's Editable in place and setting it back; the cursor then moves to the
            // end of the text, not just after the inserted code.
            var str = et.text
            var s = SpannableString.valueOf(code)
            if (index == -1) {
                str?.append(s)
                et.setText(str)
            } else {
                str?.insert(index, s)
                et.setText(str)
            }
            et.setSelection(et.text!!.length)
        }
    }

    /**
     * Finds every bracket code in content and maps it to a drawable id through
     * EmojiFragment.getEmojiId. Codes with an id of zero or less get the matched string itself as
     * a span, which leaves them shown as text. Others get an ImageSpan over the same range, so the
     * characters stay in the text but show as an image.
     */
    fun parseEmoji(view: TextView, content: String) {
        val ss = SpannableStringBuilder(content)
        val reg = "\\[.{1,2}\\]".toRegex()
        var r = reg.findAll(content, 0)
        for (mr in r) {
            val emojiId = EmojiFragment.getEmojiId(mr.value)
            if (emojiId <= 0) {
                ss.setSpan(mr.value, mr.range.first, mr.range.last + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                continue
            }
            val span = ImageSpan(view.context, emojiId)
            ss.setSpan(span, mr.range.first, mr.range.last + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        view.text = ss
    }

}
