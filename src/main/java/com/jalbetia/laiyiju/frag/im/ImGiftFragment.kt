/*
 * Hosts a GiftView in IM mode, aimed at the user id passed in the targetUid argument.
 */
package com.jalbetia.laiyiju.frag.im

import com.lxj.androidktx.base.PagerLazyFragment
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.view.GiftView

class ImGiftFragment : PagerLazyFragment() {
    override fun getLayoutId() = R.layout.fragment_im_gift

    override fun initView() {
        // Falls back to an empty string when there are no arguments or no targetUid.
        val targetUid = arguments?.getString("targetUid") ?: ""
        requireView().findViewById<GiftView>(R.id.giftView).targetUid = targetUid

        requireView().findViewById<GiftView>(R.id.giftView).inIm = true
    }

    override fun initData() {
    }
}
