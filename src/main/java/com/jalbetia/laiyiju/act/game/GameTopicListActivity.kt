/*
 * Shows a screen titled with related topics over a generic list layout; initData loads nothing, so
 * the lazy GameVM is never created.
 */
package com.jalbetia.laiyiju.act.game

import com.lxj.androidktx.core.getVM
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.BaseTitleActivity
import com.jalbetia.laiyiju.vm.GameVM

class GameTopicListActivity:BaseTitleActivity() {

    val gameVM by lazy { getVM(GameVM::class.java) }

    override fun getBodyLayout() = R.layout.list

    override fun initView() {
        super.initView()
        setupTitleBar("相关话题")
    }

    override fun initData() {

    }

}
