/*
 * Shows the result of a sent red packet. initData asks RedPkgVM for the detail of the packet id
 * taken from the intent. A StateLayout wrapping the screen watches redPkgDetail and, on success,
 * fills the header with the description, claim count, amount and sender. It then shows either a
 * hint or the list of claims. Retry on the state layout repeats the same fetch.
 */
package com.jalbetia.laiyiju.act.im

import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.TimeUtils
import com.lxj.androidktx.base.AdaptActivity
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.sizeSpan
import com.lxj.androidktx.core.startActivity
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.core.visible
import com.lxj.statelayout.StateLayout
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.global.Const
import com.jalbetia.laiyiju.vm.RedPkgVM
import kotlinx.android.synthetic.main.activity_dashang_result.*

class DaShangResultActivity : AdaptActivity() {
    val redPkgVM by lazy {
        getVM(RedPkgVM::class.java)
    }

    // Read from the "pkgId" extra; it may be null and is passed unchanged to every detail request.
    val pkgId: String? by lazy {
        intent.getStringExtra("pkgId")
    }

    // Built lazily, so it wraps the screen on first use inside initView.
    val stateLayout by lazy {
        StateLayout(this).config(emptyLayoutId = R.layout.layout_empty, retry = {
            redPkgVM.getRedPkgDetail(pkgId)
        }).wrap(this)
    }

    override fun getLayoutId(): Int = R.layout.activity_dashang_result

    override fun initView() {
        ivBack.click {
            finish()
        }
        tvRight.click {
            startActivity<DaShangDetailActivity>()
        }

        // The empty view gets a fixed message: no friend has claimed yet, and an unclaimed packet
        // goes back after 24 hours.
        stateLayout.findViewById<TextView>(R.id.text).text = "暂无好友领取\n\n24小时未领取，将原路退回"
        stateLayout.observeState(this, redPkgVM.redPkgDetail, onSuccess = {
            val detail = redPkgVM.redPkgDetail.value!!
            tvDesc.text = "${detail.sDesc}"
            tvDetail.text = "领取${detail.nClaimNum ?: 0}/${detail.nNum}个红包"
            tvAmount.text = "${detail.displayAmount}钻石"
            // shrink the trailing unit text
            tvAmount.sizeSpan(sizeRatio = 0.25f, range = IntRange(tvAmount.text.length - 2, tvAmount.text.length))
            ivAvatar.load(detail.nPhoto, R.mipmap.def_avatar, isCenterCrop = true)
            tvName.text = detail.nNick

            if (detail.nClaimNum?.isEmpty() == true || detail.nClaimNum == "0") {
                // Taken when nClaimNum is "" or "0"; a null nClaimNum falls through to the else
                // branch.
                rvDetail.gone()
                tvHint.visible()
            }else {
                tvHint.gone()
                // With a nonzero claim count but a null or empty dtls list, the hint is hidden and
                // the list is left as it was.
                if(!detail.dtls.isNullOrEmpty()){
                    rvDetail.vertical()
                        .divider(Const.ListDivider)
                        .bindData(detail.dtls!!, R.layout.adapter_redpkg_result) { holder, t, position ->
                            holder.getView<ImageView>(R.id.avatar).load(t.sTagPhoto, R.mipmap.def_avatar, isCenterCrop = true)
                            holder.getView<TextView>(R.id.nick).text = t.sTagNick
                            // claimDate is read as seconds and turned into milliseconds, so 1700
                            // becomes 1,700,000; a missing date becomes 0.
                            holder.getView<TextView>(R.id.time).text = TimeUtils.getFriendlyTimeSpanByNow((t.claimDate?:0L) * 1000)
                            holder.getView<TextView>(R.id.amount).text = "${t.displayAmount}钻石"
                        }
                }
            }
        })
    }

    override fun initData() {
        redPkgVM.getRedPkgDetail(pkgId)
    }
}
