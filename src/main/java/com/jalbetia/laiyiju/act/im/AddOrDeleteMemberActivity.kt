/*
 * Titled screen that only supplies its body layout and an empty initData.
 */
package com.jalbetia.laiyiju.act.im

import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.BaseTitleActivity

class AddOrDeleteMemberActivity : BaseTitleActivity() {

    override fun getBodyLayout() = R.layout.activity_add_or_delete_member

    override fun initData() {
    }

}
