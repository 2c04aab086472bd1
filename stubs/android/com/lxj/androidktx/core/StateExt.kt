// Stand-in for AndroidKTX's observeState extensions (com.lxj.androidktx.core): a StateLayout or a loading popup follows a StateLiveData.
package com.lxj.androidktx.core

import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import com.lxj.androidktx.livedata.StateLiveData
import com.lxj.androidktx.livedata.StateLiveData.State
import com.lxj.statelayout.StateLayout
import com.lxj.xpopup.core.BasePopupView

/**
 * Shows loading, content, error or empty as [liveData]'s state changes, after [delay] ms. [onSuccess] runs on Success;
 * [onDataChange] runs whenever the value changes.
 */
fun <T> StateLayout.observeState(
    owner: LifecycleOwner, liveData: StateLiveData<T>, delay: Long = 0,
    onSuccess: (() -> Unit)? = null, onError: (() -> Unit)? = null, onEmpty: (() -> Unit)? = null,
    onDataChange: (() -> Unit)? = null
) {
    liveData.state.observe(owner) { s ->
        val r = Runnable {
            when (s) {
                State.Loading -> showLoading()
                State.Success -> {
                    showContent()
                    onSuccess?.invoke()
                }
                State.Error -> {
                    showError()
                    onError?.invoke()
                }
                State.Empty -> {
                    showEmpty()
                    onEmpty?.invoke()
                }
                else -> {}
            }
        }
        if (delay > 0) postDelayed(r, delay) else r.run()
    }
    if (onDataChange != null) liveData.observe(owner) {
        onDataChange()
    }
}

/**
 * Shows this (loading) popup on Loading and dismisses it when the load ends, toasting errMsg on Error; each of those
 * can be turned off by its flags. [onResult] runs on Success, and also on Error and Empty unless [isSimple].
 */
fun <T> BasePopupView.observeState(
    owner: LifecycleOwner, liveData: StateLiveData<in T>,
    onLoading: (() -> Unit)? = null, onSuccess: (() -> Unit)? = null, onError: (() -> Unit)? = null, onEmpty: (() -> Unit)? = null,
    autoShowLoading: Boolean = true, autoDismiss: Boolean = true, autoShowError: Boolean = true,
    hideLoadingOnSuccess: Boolean = true,
    onResult: (() -> Unit)? = null, isSimple: Boolean = false
) {
    liveData.state.observe(owner) { s ->
        if (s == State.Loading) {
            if (autoShowLoading) show()
            onLoading?.invoke()
            return@observe
        }
        if (s == State.Idle) return@observe
        if (autoDismiss && (hideLoadingOnSuccess || s != State.Success)) dismiss()
        when (s) {
            State.Success -> onSuccess?.invoke()
            State.Error -> {
                val msg = liveData.errMsg
                if (autoShowError && !msg.isNullOrBlank()) Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                onError?.invoke()
            }
            else -> onEmpty?.invoke()
        }
        if (s == State.Success || !isSimple) onResult?.invoke()
    }
}
