// Stand-in for AndroidKTX's AdaptActivity (com.lxj.androidktx.base): an activity adapted to a design size that sets its layout, then initView and initData.
package com.lxj.androidktx.base

import android.content.res.Resources
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.BarUtils

abstract class AdaptActivity : AppCompatActivity() {
    abstract fun getLayoutId(): Int
    abstract fun initView()
    abstract fun initData()

    /** Dark status bar icons on a light bar. */
    open fun isLightMode() = true

    /** A design height in pt to adapt to; 0 adapts to a 375pt design width. */
    open fun getDesignHeight() = 0

    override fun getResources(): Resources = super.getResources().let {
        if (getDesignHeight() > 0) AdaptScreenUtils.adaptHeight(it, getDesignHeight()) else AdaptScreenUtils.adaptWidth(it, 375)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BarUtils.setStatusBarLightMode(this, isLightMode())
        setContentView(getLayoutId())
        initView()
        initData()
    }
}
