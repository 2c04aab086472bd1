/*
 * Shows a Lottie animation as the pull-to-refresh header for SmartRefreshLayout. While the finger
 * drags, onMoving plays the looping refresh_release clip; on release, onReleased swaps to the
 * one-shot refresh_drag clip. The image-assets folder set on the view also records which clip is
 * loaded, so repeated callbacks don't restart it.
 */
package com.jalbetia.laiyiju.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.airbnb.lottie.LottieAnimationView
import com.jalbetia.laiyiju.R
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshKernel
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.scwang.smart.refresh.layout.constant.SpinnerStyle

class CustomRefreshHeader @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), RefreshHeader {
    /**
     * Null if the inflated layout has no view with id lottie; every use goes through ?. so the
     * animation calls are then skipped.
     */
    var lottieView: LottieAnimationView? = null

    init {
        initView(context)
    }

    private fun initView(context: Context) {
        gravity = Gravity.CENTER
        // Inflation must come before the lookup below, because findViewById only searches this
        // view's children.
        inflate(context, R.layout.layout_custom_refresh_header, this)
        lottieView = findViewById(R.id.lottie)
    }

    override fun getView(): View {
        return this
    }

    override fun getSpinnerStyle(): SpinnerStyle {
        // Translate makes the header move down with the content as it is pulled.
        return SpinnerStyle.Translate
    }

    override fun onStartAnimator(
        layout: RefreshLayout,
        headHeight: Int,
        maxDragHeight: Int
    ) {
        // 开始动画时调用
    }


    /**
     * SmartRefreshLayout waits this many milliseconds, here 200, after refresh ends before closing
     * the header.
     */
    override fun onFinish(layout: RefreshLayout, success: Boolean): Int {
        // 刷新完成时调用
        return 200
    }

    override fun setPrimaryColors(vararg colors: Int) {
        // 设置主要颜色时调用
    }

    override fun onInitialized(kernel: RefreshKernel, height: Int, maxDragHeight: Int) {
        // 初始化时调用
    }

    override fun onMoving(
        isDragging: Boolean,
        percent: Float,
        offset: Int,
        height: Int,
        maxDragHeight: Int
    ) {
        // 移动时调用
        if (isDragging) {
            // 下拉中调用
            if (lottieView?.imageAssetsFolder == "refresh_release") return
            // Every later move event of the same drag returns at the folder check above, so the
            // looping clip is set up only once. After a release the folder is refresh_drag, so the
            // next drag starts it again.
            lottieView?.setImageAssetsFolder("refresh_release")
            lottieView?.setSpeed(1f)
            lottieView?.loop(true)
            lottieView?.setAnimation(R.raw.refresh_release)
            lottieView?.playAnimation()
        }
    }

    override fun onReleased(refreshLayout: RefreshLayout, height: Int, maxDragHeight: Int) {
        // 释放手指时调用
        if (lottieView?.imageAssetsFolder == "refresh_drag") return
        // Same guard as in onMoving: a repeated release callback leaves the running one-shot clip
        // alone.
        lottieView?.setImageAssetsFolder("refresh_drag")
        lottieView?.setSpeed(1f)
        lottieView?.loop(false)
        lottieView?.setAnimation(R.raw.refresh_drag)
        lottieView?.playAnimation()


    }

    override fun isSupportHorizontalDrag(): Boolean {
        // 是否支持水平下拉
        return false
    }

    override fun onHorizontalDrag(percentX: Float, offsetX: Int, offsetMax: Int) {
        // 水平下拉时调用
    }

    override fun onStateChanged(
        refreshLayout: RefreshLayout,
        oldState: RefreshState,
        newState: RefreshState
    ) {
        // 状态改变时调用
    }
}
