/*
 * A pager page hosting a single RechargeView, configured from the fragment's "type" argument.
 */
package com.jalbetia.laiyiju.frag

import com.lxj.androidktx.base.PagerLazyFragment
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.view.RechargeView

class RechargeFragment: PagerLazyFragment() {

    override fun getLayoutId(): Int  = R.layout.fragment_recharge

    override fun initView() {
        // Falls back to an empty string when arguments or the key are missing.
        view!!.findViewById<RechargeView>(R.id.rechargeView).type = arguments?.getString("type", "") ?: ""
    }

    override fun initData() {
    }

}
