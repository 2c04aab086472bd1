/*
 * An empty pager page that inflates the list layout and loads nothing.
 */
package com.jalbetia.laiyiju.frag

import com.lxj.androidktx.base.PagerLazyFragment
import com.jalbetia.laiyiju.R

class PlaceHolderFragment: PagerLazyFragment() {

    override fun getLayoutId() = R.layout.list

    override fun initView() {
    }

    override fun initData() {
    }
}
