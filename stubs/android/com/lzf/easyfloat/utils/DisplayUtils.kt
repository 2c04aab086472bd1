// Stand-in for EasyFloat's DisplayUtils (com.lzf.easyfloat.utils).
package com.lzf.easyfloat.utils

import android.content.Context

object DisplayUtils {
    /** Screen height without the navigation bar. */
    @JvmStatic
    fun rejectedNavHeight(context: Context) = context.resources.displayMetrics.heightPixels
}
