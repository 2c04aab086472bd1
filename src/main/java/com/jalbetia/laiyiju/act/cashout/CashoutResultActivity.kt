/*
 * Shows the cash-out result screen as a vertical timeline of progress steps, loaded from
 * CashoutVM. initData observes getCashProgressResult through the slCashout state layout and binds
 * each delivered list to rvProgress. It then starts the request with getCashProgress, and the
 * state layout's retry calls that same request again. The title bar and status bar use the
 * cash-out background with white title text and a white back icon.
 */
package com.jalbetia.laiyiju.act.cashout

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.vertical
import com.lxj.statelayout.StateLayout
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.BaseTitleActivity
import com.jalbetia.laiyiju.vm.CashoutVM

class CashoutResultActivity : BaseTitleActivity() {
    override fun getBodyLayout() = R.layout.activity_cashout_result
    /**
     * Returning false here goes with the white title text and white back icon set in initView.
     */
    override fun isLightMode()=false
    override fun getStatusBarBg()=R.drawable.bg_title_cashout
    override fun getTitleBarBg()=R.drawable.bg_title_cashout
    val cashoutVM by lazy { getVM(CashoutVM::class.java) }
    override fun initView() {
        super.initView()
        setupTitleBar("提现成功",textColor= Color.WHITE,leftIcon = R.mipmap.ic_back_white)
        findViewById<StateLayout>(R.id.slCashout).config(retry = {
            cashoutVM.getCashProgress()
        })
    }

    val list= listOf(
        CashoutProgressInfo("50元提现申请已提交","10-17 10:30"),
        CashoutProgressInfo("处理中，预计1-5个工作日到账","10-17 10:30"),
        CashoutProgressInfo("微信到账成功","10-17 10:31"))
    override fun initData() {
        // Each time a result arrives, rvProgress is bound again to that list. Row styling compares
        // positions against the list's size.
        cashoutVM.getCashProgressResult.observeWithStateLayout(this,findViewById(R.id.slCashout)){
            findViewById<RecyclerView>(R.id.rvProgress)
                .vertical()
                .bindData(it,R.layout.adapter_cashout_progress){
                    holder, t, position ->
                    holder.getView<TextView>(R.id.text).text=t.stateText
                    holder.getView<TextView>(R.id.time).text=t.stateDate
                    // first and last steps hide the outer connector line
                    if(position==0){
                        holder.getView<ImageView>(R.id.image).setImageResource(R.mipmap.tixian_tijiao_icon)
                        holder.getView<View>(R.id.line1).setBackgroundColor(Color.TRANSPARENT)
                        holder.getView<View>(R.id.line2).setBackgroundColor(Color.parseColor("#FDEF34"))
                    }else if(position==it.size-1){
                        holder.getView<ImageView>(R.id.image).setImageResource(R.mipmap.tixian_huise_daozhang_icon)
                        holder.getView<View>(R.id.line2).setBackgroundColor(Color.TRANSPARENT)
                        holder.getView<View>(R.id.line1).setBackgroundColor(Color.parseColor("#FDEF34"))
                    }else{
                        holder.getView<ImageView>(R.id.image).setImageResource(R.mipmap.tixian_chulizhong_icon)
                        holder.getView<View>(R.id.line1).setBackgroundColor(Color.parseColor("#FDEF34"))
                        holder.getView<View>(R.id.line2).setBackgroundColor(Color.parseColor("#FDEF34"))
                    }
                }
        }
        // Starts the load that the observer above renders; the state layout's retry reuses this
        // same call.
        cashoutVM.getCashProgress()
    }
}
