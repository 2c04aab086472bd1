/*
 * Shows the wallet's transaction history in one list, with three tabs that switch between gold,
 * diamond and balance records. The tab callback in initView and the list setup in initData share
 * the lazily created WalletVM. initData attaches the row adapter to the view model's list data,
 * then loads the gold category. Each accepted tab change sets a new category on the view model and
 * binds the list again.
 */
package com.jalbetia.laiyiju.act.my

import android.graphics.Color
import android.widget.TextView
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.color
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.livedata.StateLiveData
import com.lxj.androidktx.widget.SuperLayout
import com.lxj.androidktx.widget.TabBar
import com.lxj.statelayout.StateLayout
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.BaseTitleActivity
import com.jalbetia.laiyiju.vm.WalletVM
import androidx.recyclerview.widget.RecyclerView

class AccountDetailActivity : BaseTitleActivity() {
    /**
     * Created on first access, so initView's tab callback and initData both use the same view
     * model and its list state.
     */
    val walletVM: WalletVM by lazy { getVM(WalletVM::class.java) }
    override fun getBodyLayout(): Int {
        return R.layout.activity_account_detail
    }

    override fun initView() {
        super.initView()
        setupTitleBar("账户明细")
        (findViewById<StateLayout>(R.id.stateLayout).findViewById<TextView>(R.id.text)).text = "- 暂无明细 -"
        findViewById<TabBar>(R.id.tabAccount).setTabs(listOf(
            TabBar.Tab("金币", R.mipmap.ic_indicator_none, R.mipmap.ic_indicator_selected),
            TabBar.Tab("钻石", R.mipmap.ic_indicator_none, R.mipmap.ic_indicator_selected),
            TabBar.Tab("小橘子", R.mipmap.ic_indicator_none, R.mipmap.ic_indicator_selected)
        )) {
            // While the list is still loading, the callback answers false and changes nothing.
            if (walletVM.listData.state.value == StateLiveData.State.Loading) return@setTabs false
            // The tab index picks the category: 0 is gold, 1 is diamond, and any other index is
            // balance.
            when (it) {
                0 -> {
                    walletVM.setCate("gold")
                }
                1 -> {
                    walletVM.setCate("diamond")
                }
                else -> {
                    walletVM.setCate("balance")
                }
            }
            // It rebinds the list for the new category and answers true.
            walletVM.bindRecyclerView(this, findViewById(R.id.recyclerView), findViewById(R.id.smartRefresh), findViewById(R.id.stateLayout))
            true
        }
    }

    /**
     * The adapter is bound to the current value of listData, and the method throws if that value
     * is null.
     */
    override fun initData() {
        (findViewById<RecyclerView>(R.id.recyclerView)).vertical().divider(Color.parseColor("#f9f9f9"))
            .bindData(walletVM.listData.value!!, R.layout.adapter_account_detail) { holder, item, position ->
                val sl: SuperLayout = holder.itemView as SuperLayout
                sl.leftTextView().text = item.sourceDesc
                sl.leftSubTextView().text = item.transDate
                // A point of 0 shows the amount in red with a plus sign. Any other point uses the
                // primary colour and a minus sign, so num 50 with point 1 reads "-50".
                if (item.point == 0) {
                    sl.rightTextView().setTextColor(Color.parseColor("#FF3030"))
                    sl.rightTextView().text = "+${item.num}"
                } else {
                    sl.rightTextView().setTextColor(sl.color(R.color.colorPrimary))
                    sl.rightTextView().text = "-${item.num}"
                }
            }
        // Gold is loaded first to match the first tab.
        walletVM.setCate("gold")
        walletVM.bindRecyclerView(this, findViewById(R.id.recyclerView), findViewById(R.id.smartRefresh), findViewById(R.id.stateLayout))
    }
}
