// Stand-in for EasyFloat's OnDisplayHeight (com.lzf.easyfloat.interfaces): the height a float may be dragged in.
package com.lzf.easyfloat.interfaces

import android.content.Context

interface OnDisplayHeight {
    fun getDisplayRealHeight(context: Context): Int
}
