// Stand-in for AndroidKTX's lazy fragments (com.lxj.androidktx.base): the layout is set at once, initView and initData run when first shown.
package com.lxj.androidktx.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.lxj.statelayout.StateLayout

abstract class PagerLazyFragment : Fragment() {
    private var inited = false

    abstract fun getLayoutId(): Int
    abstract fun initView()
    abstract fun initData()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(getLayoutId(), container, false)

    private fun lazyInit() {
        if (inited || isHidden || view == null) return
        inited = true
        initView()
        initData()
    }

    override fun onResume() {
        super.onResume()
        lazyInit()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && isResumed) lazyInit()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        inited = false
    }
}

/** Wraps its layout in [stateLayout], which starts out loading. */
abstract class StateFragment : PagerLazyFragment() {
    var stateLayout: StateLayout? = null

    open fun onConfigStateLayout() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        StateLayout(requireContext()).wrap(super.onCreateView(inflater, container, savedInstanceState)).also {
            stateLayout = it
            onConfigStateLayout()
            it.showLoading()
        }
}
