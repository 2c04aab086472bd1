/*
 * Centered popup for choosing between two gender codes, "0" and "1": tapping either option stores
 * its code and calls setup to restyle both, and confirm passes the current code to onConfirm
 * before dismissing. With the default empty gender, neither option is highlighted and confirming
 * passes an empty string.
 */
package com.jalbetia.laiyiju.pop

import android.content.Context
import android.graphics.Color
import com.blankj.utilcode.util.AdaptScreenUtils
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.sizeDrawable
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.xpopup.core.CenterPopupView
import com.jalbetia.laiyiju.R

class GenderPopup(context: Context, var gender: String = "", var onConfirm: (String) -> Unit) :
    CenterPopupView(context) {
    override fun getImplLayoutId() = R.layout.popup_gender

    override fun onCreate() {
        super.onCreate()
        findViewById<ShapeTextView>(R.id.nan).click {
            gender = "0"
            setup()
        }
        findViewById<ShapeTextView>(R.id.nv).click {
            gender = "1"
            setup()
        }
        findViewById<ShapeTextView>(R.id.confirm).click {
            onConfirm(gender)
            dismiss()
        }
        setup()
    }

    /**
     * Restyles both options from gender alone, so it can be called any number of times: the chosen
     * one gets dark text and its selected 30pt top icon, the other gets grey text and the
     * unselected icon.
     */
    fun setup() {
        findViewById<ShapeTextView>(R.id.nan).apply {
            setTextColor(if (gender == "0") Color.parseColor("#111111") else Color.parseColor("#999999"))
            sizeDrawable(
                AdaptScreenUtils.pt2Px(30f),
                top = if (gender == "0") R.mipmap.nan_xz_icon else R.mipmap.nan_wxz_icon
            )
        }
        findViewById<ShapeTextView>(R.id.nv).apply {
            setTextColor(if (gender == "1") Color.parseColor("#111111") else Color.parseColor("#999999"))
            sizeDrawable(
                AdaptScreenUtils.pt2Px(30f),
                top = if (gender == "1") R.mipmap.nv_xz_icon else R.mipmap.nv_wxz_icon
            )
        }
    }

}
