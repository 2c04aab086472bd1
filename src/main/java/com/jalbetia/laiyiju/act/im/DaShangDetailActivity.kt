/*
 * Shows the user's red packet records for one year, switching between packets received and packets
 * sent. Taps on the two tabs and the year picker change `isReceive` and `year` on `RedPkgVM`, then
 * start a list refresh and a fresh totals request. The list's data, paging and state views are
 * wired to `redPkgVM` in `initData`, and the totals reach the header through the `totalRedPkg`
 * observer. The activity's `isReceive` and the view model's copy have to be kept in step before
 * each reload.
 */
package com.jalbetia.laiyiju.act.im

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.TimeUtils
import com.lxj.androidktx.base.AdaptActivity
import com.lxj.androidktx.core.appendSizeSpan
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.margin
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.core.width
import com.lxj.androidktx.livedata.StateLiveData
import com.lxj.xpopup.XPopup
import com.lxj.xpopupext.listener.TimePickerListener
import com.lxj.xpopupext.popup.TimePickerPopup
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.global.Const
import com.jalbetia.laiyiju.vm.AppVM
import com.jalbetia.laiyiju.vm.RedPkgVM
import kotlinx.android.synthetic.main.activity_dashang_detail.*
import java.util.Calendar
import java.util.Date

class DaShangDetailActivity:AdaptActivity() {
    val redPkgVM by lazy { getVM(RedPkgVM::class.java) }
    /**
     * True shows received packets and false shows sent ones; it is copied into `redPkgVM` before
     * each request.
     */
    var isReceive:Boolean = true
    override fun getLayoutId(): Int = R.layout.activity_dashang_detail

    @SuppressLint("SetTextI18n")
    override fun initView() {
        ivBack.click { finish() }
        tvReceive.click {
            // Taps are ignored while the list is loading, so the direction cannot change in the
            // middle of a request.
            if(redPkgVM.listData.state.value == StateLiveData.State.Loading) return@click
            if(!isReceive){
                isReceive = true
                setupTab()
            }
        }
        tvSend.click {
            if(redPkgVM.listData.state.value == StateLiveData.State.Loading) return@click
            if(isReceive){
                isReceive = false
                setupTab()
            }
        }
        tvYear.click{
            val currYear = TimeUtils.getValueByCalendarField(Calendar.YEAR)
            val date = Calendar.getInstance()
            date.set(Calendar.YEAR,currYear)
            // The picker shows years only, covering eleven years: the current one and the ten
            // before it.
            XPopup.Builder(this)
                .asCustom(TimePickerPopup(this)
                    .setDefaultDate(date)
                    .setMode(TimePickerPopup.Mode.Y)
                    .setYearRange(currYear-10,currYear)
                    .setTimePickerListener(object : TimePickerListener{
                        override fun onTimeChanged(date: Date?) {
                        }

                        override fun onTimeConfirm(date: Date, view: View?) {
                            val selectYear = TimeUtils.getValueByCalendarField(date, Calendar.YEAR)
                            tvYear.text = "${selectYear}年"
                            // The list reloads only when a different year is picked, but the
                            // totals are requested again on every confirm.
                            if(selectYear.toString() != redPkgVM.year){
                                redPkgVM.year = selectYear.toString()
                                smartRefresh.autoRefresh()
                            }
                            redPkgVM.getTotalRedPkg(redPkgVM.year)

                        }

                    }))
                .show()
        }

        AppVM.userData.observe(this@DaShangDetailActivity, {
            ivAvatar.load(it?.sPhoto, isCircle = true)
        }, true)
        redPkgVM.apply {
            // Seeds the view model with the default tab and the current year, so the requests in
            // `initData` have both values.
            this.isReceive = this@DaShangDetailActivity.isReceive
            year = TimeUtils.getValueByCalendarField(Calendar.YEAR).toString()
        }

        tvYear.text = redPkgVM.year
        tvName.text = "${AppVM.userData.value?.getDisplayName()}共${if(isReceive) "收到" else "发出"}"

    }

    private fun setupTab(){
        // The selected tab gets a translucent yellow fill and yellow text, and the other tab
        // becomes transparent with white text.
        tvReceive.mSolid = if(isReceive) Color.parseColor("#33FFF3A7") else Color.TRANSPARENT
        tvReceive.setTextColor(if(isReceive) Color.parseColor("#FFF3A7") else Color.WHITE)
        tvSend.mSolid = if(!isReceive) Color.parseColor("#33FFF3A7") else Color.TRANSPARENT
        tvSend.setTextColor(if(!isReceive) Color.parseColor("#FFF3A7") else Color.WHITE)
        // The view model's flag must change before `autoRefresh` and `getTotalRedPkg`, so that
        // both fetch the newly chosen direction.
        redPkgVM.isReceive = isReceive
        smartRefresh.autoRefresh()
        redPkgVM.getTotalRedPkg(redPkgVM.year)
        tvName.text = "${AppVM.userData.value?.getDisplayName()}共${if(isReceive) "收到" else "发出"}"

    }

    @SuppressLint("SetTextI18n")
    override fun initData() {
        recyclerView.vertical().divider(Const.ListDivider)
            .bindData(redPkgVM.listData.value!!,R.layout.adapter_redpkg_result){
                holder,t,_ ->
                holder.getView<View>(R.id.avatar).width(0)
                holder.getView<View>(R.id.avatar).margin(rightMargin = 0)
                holder.getView<TextView>(R.id.nick).text = t.sNick
                // `claimDate` is in seconds and is multiplied by 1000 to give milliseconds; a null
                // becomes 0.
                holder.getView<TextView>(R.id.time).text =  TimeUtils.getFriendlyTimeSpanByNow((t.claimDate?:0L)*1000)
                holder.getView<TextView>(R.id.amount).text = "${t.displayAmount}钻石"
            }
        // Connects the list, the pull-to-refresh layout and the state layout to the view model's
        // paging.
        redPkgVM.bindRecyclerView(this@DaShangDetailActivity,recyclerView,smartRefresh,stateLayout)
        redPkgVM.getTotalRedPkg(redPkgVM.year)
        redPkgVM.totalRedPkg.observe(this@DaShangDetailActivity,{
            tvDetail.text = "共${it.num}个红包"
            // The amount is divided by 100 for display, so 250 shows as 2.5.
            tvAmount.text = (it.totalAmount / 100F).toString()
            tvAmount.appendSizeSpan("钻石",0.2F)
        })
    }

}
