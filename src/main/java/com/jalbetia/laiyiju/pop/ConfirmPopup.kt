/*
 * Shows a centered confirm dialog whose body depends on action: Common shows the caller's text at
 * 15sp, and PrivateAction shows fixed text with two clickable spans that open WebActivity pages.
 * Both buttons hand their callback to dismissWith rather than calling it directly, and showCancel
 * can hide the cancel button.
 */
package com.jalbetia.laiyiju.pop

import android.content.Context
import com.lxj.androidktx.base.WebActivity
import com.lxj.androidktx.core.clickSpan
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.color
import com.lxj.androidktx.core.gone
import com.lxj.xpopup.core.CenterPopupView
import com.jalbetia.laiyiju.R
import kotlinx.android.synthetic.main.popup_confirm.view.*

class ConfirmPopup(
    context: Context,
    var text: String = "",
    var action : String = Common,
    var showCancel: Boolean = true,
    var cancelText: String = "取消",
    var confirmText: String = "确定",
    var onCancelClick: (() -> Unit)? = null,
    var onOkClick: () -> Unit
) : CenterPopupView(context) {

    // The when in onCreate matches action against these by string equality, so any other string
    // leaves tvContent as the layout set it.
    companion object{
        val Common = "Common"
        val PrivateAction = "PrivateAction"
    }

    override fun getImplLayoutId(): Int {
        return R.layout.popup_confirm
    }

    override fun onCreate() {
        super.onCreate()
        if (!showCancel) tvCancel.gone()
        tvCancel.click {
            // onCancelClick may be null, and then the click only dismisses.
            dismissWith { onCancelClick?.invoke() }
        }
        tvCancel.text = cancelText
        tvOk.text = confirmText
        tvOk.click {
            dismissWith { onOkClick.invoke() }
        }
        when(action){
            Common->{
                tvContent.setTextSize(15F)
                tvContent.text = text
            }
            PrivateAction->{
                // This branch ignores the text parameter and keeps the layout's font size.
                tvContent.text = "需同意 服务协议 和 隐私政策\n才能操作"
                // Both span ranges index into the fixed string above, so they must be moved if
                // that string is edited.
                tvContent.clickSpan(range = IntRange(4, 8),
                    color = color(R.color.green_text)) {
                    WebActivity.start(url = "http://docs.example/static/helpdetail.html?name=用户协议")
                }
                tvContent.clickSpan(range = IntRange(11, 15),
                    color = color(R.color.green_text)) {
                    WebActivity.start(url = "http://docs.example/static/helpdetail.html?name=隐私政策")
                }
            }
            else->{}
        }
    }

}
