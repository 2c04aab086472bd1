/*
 * Centered consent popup: onCreate turns the 《服务协议》 and 《隐私政策》 markers in the hint text into green
 * clickable spans that open the matching web page, and the yes and no buttons report true or false
 * to onDone and then dismiss.
 */
package com.jalbetia.laiyiju.pop

import android.content.Context
import android.widget.TextView
import com.lxj.androidktx.base.WebActivity
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.clickSpan
import com.lxj.androidktx.core.color
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.xpopup.core.CenterPopupView
import com.jalbetia.laiyiju.R

class PrivateTipPopup(context: Context, var onDone: (Boolean) -> Unit) :
    CenterPopupView(context) {
    override fun getImplLayoutId() = R.layout.popup_private_tip

    override fun onCreate() {
        super.onCreate()
        findViewById<TextView>(R.id.hint).apply {
            //用户协议
            var fisrtUserStart =
                findViewById<TextView>(R.id.hint).text.toString().indexOf("《服务协议》")
            var lastUserStart =
                findViewById<TextView>(R.id.hint).text.toString().lastIndexOf("《服务协议》")
            // Each marker, brackets included, is six characters, so start + 6 is the index just
            // past it; the popup is named as receiver for color because inside apply this is the
            // TextView.
            clickSpan(
                range = fisrtUserStart..fisrtUserStart + 6,
                color = this@PrivateTipPopup.color(R.color.green_text)
            ) {
                WebActivity.start(url = "http://web.example/static/helpdetail.html?name=用户协议")
            }
            clickSpan(
                range = lastUserStart..lastUserStart + 6,
                color = this@PrivateTipPopup.color(R.color.green_text)
            ) {
                WebActivity.start(url = "http://web.example/static/helpdetail.html?name=用户协议")
            }
            //隐私政策
            var fisrtPrivacyStart =
                findViewById<TextView>(R.id.hint).text.toString().indexOf("《隐私政策》")
            var lastPrivacyStart =
                findViewById<TextView>(R.id.hint).text.toString().lastIndexOf("《隐私政策》")
            clickSpan(
                range = fisrtPrivacyStart..fisrtPrivacyStart + 6,
                color = this@PrivateTipPopup.color(R.color.green_text)
            ) {
                WebActivity.start(url = "http://web.example/static/helpdetail.html?name=隐私政策")
            }
            clickSpan(
                range = lastPrivacyStart..lastPrivacyStart + 6,
                color = this@PrivateTipPopup.color(R.color.green_text)
            ) {
                WebActivity.start(url = "http://web.example/static/helpdetail.html?name=隐私政策")
            }
        }
        findViewById<ShapeTextView>(R.id.yes).click {
            // onDone runs before dismiss, so the caller learns the choice while the popup is still
            // showing.
            onDone(true)
            dismiss()
        }
        findViewById<TextView>(R.id.no).click {
            onDone(false)
            dismiss()
        }
    }

    override fun getMaxWidth() = 0
}
