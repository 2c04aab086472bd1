/*
 * Shows a refreshable list of cash-out records, titled "提现记录", with "暂无提现记录" as the empty-state
 * text. initView fills in the title and empty-state text, then binds CashoutVM's listData to the
 * RecyclerView. initData hands the RecyclerView, the smartRefresh layout and the state layout to
 * the same view model through bindRecyclerView.
 */
package com.jalbetia.laiyiju.act.cashout

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.vertical
import com.lxj.statelayout.StateLayout
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.BaseTitleActivity
import com.jalbetia.laiyiju.global.Const
import com.jalbetia.laiyiju.vm.CashoutVM

class CashoutRecordActivity : BaseTitleActivity() {
    override fun getBodyLayout() = R.layout.refresh
    val cashoutVM by lazy { getVM(CashoutVM::class.java) }
    override fun initView() {
        super.initView()
        setupTitleBar("提现记录")
        findViewById<StateLayout>(R.id.stateLayout).findViewById<TextView>(R.id.text).text="暂无提现记录"
        // Each row shows the amount, the withdrawal date and the display state. listData.value
        // must already be non-null here, or the !! throws while the view is being set up.
        findViewById<RecyclerView>(R.id.recyclerView)
            .vertical()
            .divider(Const.ListDivider)
            .bindData(cashoutVM.listData.value!!,R.layout.adapter_cashout_record){ holder, t, position ->
                holder.getView<TextView>(R.id.amount).text="提现${t.nAmount}元"
                holder.getView<TextView>(R.id.date).text="${t.dWdDate}"
                holder.getView<TextView>(R.id.status).text="${t.displayState}"
            }
    }

    override fun initData() {
        cashoutVM.bindRecyclerView(this,
            findViewById(R.id.recyclerView),
            findViewById(R.id.smartRefresh),
            findViewById(R.id.stateLayout))

    }
}
