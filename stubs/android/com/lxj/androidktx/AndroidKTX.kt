// Stand-in for AndroidKTX's entry object (com.lxj.androidktx): keeps the application context.
package com.lxj.androidktx

import android.annotation.SuppressLint
import android.content.Context

@SuppressLint("StaticFieldLeak")
object AndroidKTX {
    lateinit var context: Context

    fun init(context: Context) {
        this.context = context.applicationContext ?: context
    }
}
