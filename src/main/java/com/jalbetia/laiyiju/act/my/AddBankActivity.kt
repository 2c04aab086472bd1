/*
 * Shows the titled add-bank-card screen; it wires no views and loads no data.
 */
package com.jalbetia.laiyiju.act.my

import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.BaseTitleActivity

class AddBankActivity : BaseTitleActivity() {
    override fun getBodyLayout() = R.layout.activity_add_bank
    override fun initView() {
        super.initView()
        setupTitleBar("添加银行卡")
    }

    override fun initData() {

    }
}
