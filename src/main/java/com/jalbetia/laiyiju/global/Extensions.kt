/*
 * Adds ifLogin guards to fragments and activities. When AppVM reports no login, the login screen
 * opens and the action is skipped; otherwise the action runs at once.
 */
package com.jalbetia.laiyiju.global

import android.app.Activity
import android.content.Intent

import androidx.fragment.app.Fragment

import com.jalbetia.laiyiju.act.LoginActivity
import com.jalbetia.laiyiju.vm.AppVM

fun Fragment.ifLogin(action: () -> Unit) {
    if (!AppVM.isLogin()) {
        startActivity(Intent(activity, LoginActivity::class.java))
        return
    }
    action()
}

fun Activity.ifLogin(action: () -> Unit) {
    if (!AppVM.isLogin()) {
        startActivity(Intent(this, LoginActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
        return
    }
    action()
}
