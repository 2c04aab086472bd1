// Stand-in for AndroidKTX's context, fragment, preference and data extensions (com.lxj.androidktx.core).
package com.lxj.androidktx.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.google.gson.reflect.TypeToken
import com.lxj.androidktx.AndroidKTX
import com.lxj.androidktx.okhttp.OkExt
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

fun <T : ViewModel> FragmentActivity.getVM(clazz: Class<T>) = ViewModelProvider(this).get(clazz)

inline fun <reified T : ViewModel> FragmentActivity.getVM() = getVM(T::class.java)

fun <T : ViewModel> Fragment.getVM(clazz: Class<T>) = ViewModelProvider(this).get(clazz)

inline fun <reified T : ViewModel> Fragment.getVM() = getVM(T::class.java)

fun Array<out Pair<String, Any?>>.toBundle(): Bundle = bundleOf(*this)

/** Starts [T] with [params] and [bundle] as extras, [flag] added, and [block] applied to the intent. */
inline fun <reified T : Activity> Context.startActivity(
    vararg params: Pair<String, Any?>, flag: Int = 0, bundle: Array<out Pair<String, Any?>>? = null, block: Intent.() -> Unit = {}
) = startActivity(Intent(this, T::class.java).apply {
    if (this@startActivity !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    if (flag != 0) addFlags(flag)
    putExtras(params.toBundle())
    bundle?.let { putExtras(it.toBundle()) }
    block()
})

inline fun <reified T : Activity> Fragment.startActivity(
    vararg params: Pair<String, Any?>, flag: Int = 0, bundle: Array<out Pair<String, Any?>>? = null, block: Intent.() -> Unit = {}
) = requireContext().startActivity<T>(*params, flag = flag, bundle = bundle, block = block)

inline fun <reified T : Activity> View.startActivity(
    vararg params: Pair<String, Any?>, flag: Int = 0, bundle: Array<out Pair<String, Any?>>? = null, block: Intent.() -> Unit = {}
) = context.startActivity<T>(*params, flag = flag, bundle = bundle, block = block)

fun FragmentActivity.replace(id: Int, fragment: Fragment, vararg params: Pair<String, Any?>) {
    if (params.isNotEmpty()) fragment.arguments = params.toBundle()
    supportFragmentManager.beginTransaction().replace(id, fragment).commitAllowingStateLoss()
}

inline fun <reified T : Fragment> FragmentActivity.replace(id: Int, vararg params: Pair<String, Any?>) =
    replace(id, T::class.java.newInstance(), *params)

private val main = Handler(Looper.getMainLooper())

/** Runs [action] on the main thread after [delay] ms unless this owner is destroyed by then. */
fun LifecycleOwner.postDelay(delay: Long, action: () -> Unit) {
    main.postDelayed({ if (lifecycle.currentState != Lifecycle.State.DESTROYED) action() }, delay)
}

fun LifecycleOwner.postDelay(delay: Int, action: () -> Unit) = postDelay(delay.toLong(), action)

/** Runs [action] on the main thread; for an activity, after its views have been laid out. */
fun LifecycleOwner.post(action: () -> Unit) {
    (this as? Activity)?.window?.decorView?.post { if (lifecycle.currentState != Lifecycle.State.DESTROYED) action() } ?: postDelay(0L, action)
}

fun Activity.finishDelay(delay: Long) = main.postDelayed({ finish() }, delay)

fun Fragment.color(id: Int) = requireContext().color(id)

fun Any.sp(): SharedPreferences = AndroidKTX.context.getSharedPreferences("androidktx", Context.MODE_PRIVATE)

fun SharedPreferences.edit(action: SharedPreferences.Editor.() -> Unit) = edit().apply(action).apply()

fun SharedPreferences.putString(key: String, value: String?) = edit { putString(key, value) }

fun SharedPreferences.putInt(key: String, value: Int) = edit { putInt(key, value) }

fun SharedPreferences.putBoolean(key: String, value: Boolean) = edit { putBoolean(key, value) }

/** Keeps [value] as JSON. */
fun SharedPreferences.putObject(key: String, value: Any?) = putString(key, value?.toJson())

inline fun <reified T> SharedPreferences.getObject(key: String): T? =
    getString(key, null)?.let { runCatching { OkExt.gson.fromJson<T>(it, object : TypeToken<T>() {}.type) }.getOrNull() }

fun Any.toJson(): String = OkExt.gson.toJson(this)

/** The query parameters of a url (or of a bare query string), decoded. */
fun String.parseQueryParams(): Map<String, String> = substringBefore('#').let { if ('?' in it) it.substringAfter('?') else it }
    .split('&').filter { '=' in it }.associate { Uri.decode(it.substringBefore('=')) to Uri.decode(it.substringAfter('=')) }

fun String.md5() = MessageDigest.getInstance("MD5").digest(toByteArray()).joinToString("") { "%02x".format(it) }

fun Any.logd(msg: String) = Log.d(javaClass.simpleName, msg)

private val lastRuns = ConcurrentHashMap<String, Long>()

/** Runs [action] unless an action under [name] ran less than [time] ms ago. */
fun Any.doOnceIn(name: String, time: Long, action: () -> Unit) {
    val now = System.currentTimeMillis()
    if (now - (lastRuns[name] ?: 0L) < time) return
    lastRuns[name] = now
    action()
}

fun <T> List<T>.groupByCount(count: Int) = chunked(count)
