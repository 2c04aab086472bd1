// Stand-in for AndroidKTX's StateLiveData (com.lxj.androidktx.livedata): a MutableLiveData that also carries a load state.
package com.lxj.androidktx.livedata

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.lxj.statelayout.StateLayout
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class StateLiveData<T> : MutableLiveData<T>() {
    enum class State { Idle, Loading, Success, Error, Empty }

    val state = MutableLiveData(State.Idle)
    var errMsg: String? = null

    /** The last state posted, known at once on the posting thread. */
    @Volatile
    internal var posted = State.Idle

    val isError get() = posted == State.Error

    private val main = Handler(Looper.getMainLooper())

    /** Each state is delivered in turn, after any value posted before it (postValue would merge it into a pending one). */
    private fun post(s: State) {
        posted = s
        main.post { state.value = s }
    }

    fun postLoading() = post(State.Loading)

    fun postValueAndSuccess(v: T) {
        postValue(v)
        post(State.Success)
    }

    fun postError(msg: String? = null) {
        errMsg = msg
        post(State.Error)
    }

    fun postEmpty(v: T? = null) {
        if (v != null) postValue(v)
        post(State.Empty)
    }

    /** Drops [owner]'s observers and forgets the last state, so a new observer does not see it. */
    fun clearState(owner: LifecycleOwner) {
        removeObservers(owner)
        state.removeObservers(owner)
        posted = State.Idle
        state.value = State.Idle
    }

    /** With [notifyCurrent] false, the value held now is skipped and only later ones arrive. */
    fun observe(owner: LifecycleOwner, observer: Observer<in T>, notifyCurrent: Boolean) {
        if (notifyCurrent) return observe(owner, observer)
        var skip = value != null
        observe(owner) { if (skip) skip = false else observer.onChanged(it) }
    }

    fun observeWithStateLayout(owner: LifecycleOwner, stateLayout: StateLayout, onData: (T) -> Unit) {
        state.observe(owner) {
            when (it) {
                State.Loading -> stateLayout.showLoading()
                State.Error -> stateLayout.showError()
                State.Empty -> stateLayout.showEmpty()
                State.Success -> {
                    stateLayout.showContent()
                    value?.let(onData)
                }
                else -> {}
            }
        }
    }

    /**
     * Posts Loading, runs [block] off the main thread, then posts its result: null is an error (unless the block
     * posted a state itself), an empty collection is Empty, anything else Success. With [notifyNull] a null result is
     * also posted as the value.
     */
    fun launchAndSmartPost(notifyNull: Boolean = false, block: suspend CoroutineScope.() -> T?): Job {
        postLoading()
        return GlobalScope.launch(Dispatchers.IO) {
            val r = try {
                block()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                postError(e.message)
                return@launch
            }
            when {
                r == null -> {
                    if (posted == State.Loading) postError()
                    if (notifyNull) postValue(null)
                }
                r is Collection<*> && r.isEmpty() -> postEmpty(r)
                else -> postValueAndSuccess(r)
            }
        }
    }
}

/** A main-thread Handler whose messages are dropped when [owner] is destroyed. */
class LifecycleHandler(owner: LifecycleOwner) : Handler(Looper.getMainLooper()) {
    init {
        owner.lifecycle.addObserver(LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_DESTROY) removeCallbacksAndMessages(null)
        })
    }
}
