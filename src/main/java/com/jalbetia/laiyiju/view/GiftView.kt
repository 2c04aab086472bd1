/*
 * A gift picker panel that shows GiftVM's gift list in a grid, lets the user pick one item, and
 * sends it when the send button is pressed. Before sending, it checks the wallet's gold against
 * the gift's price. It sends either to a recipient held in the target fields or through the IM
 * path, depending on inIm. The send result is observed through a loading popup; on success the
 * gift is tagged with the result, posted when in IM, the wallet is refetched and onSuccess runs.
 * Callers set the target fields or inIm before the user presses send.
 */
package com.jalbetia.laiyiju.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.updatePadding
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.color
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.widget.ShapeLinearLayout
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.statelayout.StateLayout
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.global.EventAction
import com.jalbetia.laiyiju.pop.RechargePopup
import com.jalbetia.laiyiju.vm.AppVM
import com.jalbetia.laiyiju.vm.GiftVM
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class GiftView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attributeSet, defStyleAttr) {

    /**
     * The view's context must be a FragmentActivity or this cast fails; the VM is first touched in
     * init when the list is bound.
     */
    val giftVM: GiftVM by lazy {
        (context as FragmentActivity).getVM(GiftVM::class.java)
    }

    /**
     * Tapping outside can't dismiss it; it is passed to observeState below together with the send
     * result.
     */
    val loadingPopupView: LoadingPopupView by lazy {
        XPopup.Builder(context).dismissOnTouchOutside(false).asLoading("正在赠送")
    }

    /**
     * Index into giftVM.listData; -1 means no selection, which makes send do nothing and the
     * success handler return early.
     */
    var selectPosition = -1
    /**
     * These target fields are used only when inIm is false, and sending is skipped while targetId
     * is negative or targetUid is empty.
     */
    var targetUid = ""
    var targetName = ""
    var targetId = -1
    var targetType = -1
    /**
     * When true, the send passes only the gift id, uid and price, and a successful gift is posted
     * on the SendGift event.
     */
    var inIm = false
    var onSuccess: (() ->Unit)? = null
    init {
        inflate(context, R.layout.layout_gift_view, this)
        val padding = AdaptScreenUtils.pt2Px(14f)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.updatePadding(left = padding, top = AdaptScreenUtils.pt2Px(8f), right = padding)
        // Four-column vertical grid over giftVM.listData's value, which must be non-null when this
        // view is constructed.
        recyclerView.vertical(4).bindData(giftVM.listData.value!!, R.layout.adapter_im_gift) { holder, gift, index ->
            holder.getView<ImageView>(R.id.image).load(gift.sUrls)
            holder.getView<TextView>(R.id.text).text = gift.sName.toString()
            holder.getView<TextView>(R.id.price).text = gift.nDisPrice.toString()
            (holder.itemView as ShapeLinearLayout).apply {
                // Only the selected index gets the primary-colour stroke; every other item gets
                // white.
                setStroke(if (selectPosition == index) color(R.color.colorPrimary) else Color.WHITE)
                click {
                    selectPosition = index
                    // A full refresh redraws the previously selected item too, so its stroke turns
                    // back to white.
                    recyclerView.adapter?.notifyDataSetChanged()
                }
            }
        }

        val btnSend = findViewById<ShapeTextView>(R.id.btnSend)
        btnSend.click {
            if(selectPosition<0) return@click
            // Missing wallet info counts as 0 gold and a null price as 0; with gold 50 and price
            // 80, a toast is shown and nothing is sent.
            val gold = AppVM.walletInfoData.value?.gold ?: 0
            val selectGift = giftVM.listData.value!![selectPosition]
            val price = selectGift.nDisPrice ?: 0
            if (gold < price) {
                ToastUtils.showShort("金币不足，请先充值金币")
                return@click
            }
            if (!inIm) {
                if (targetId < 0 || targetUid.isEmpty()) return@click
                giftVM.send(selectGift.id.toString(),  targetUid, targetId, targetType, price,targetName)
            }else{
                giftVM.sendInIm(selectGift.id.toString(),targetUid,price)
            }
        }
        findViewById<TextView>(R.id.tvRecharge).click {
            XPopup.Builder(context).asCustom(RechargePopup(context)).show()
        }
        // On success, the send result value becomes the selected gift's claimId before any post,
        // then AppVM.getWalletInfo and onSuccess are called in that order.
        loadingPopupView.observeState(
            context as FragmentActivity,
            giftVM.sendGiftResult,
            onSuccess = {
                if (selectPosition == -1) return@observeState
                ToastUtils.showShort("赠送成功")
                val gift = giftVM.listData.value!![selectPosition]
                gift.claimId = giftVM.sendGiftResult.value!!
                if(inIm){
                    LiveEventBus.get<Any>(EventAction.SendGift).post(gift)
                }
                AppVM.getWalletInfo()
                onSuccess?.invoke()
            }
        )
        //load data
        giftVM.bindRecyclerView(
            context as FragmentActivity,
            recyclerView,
            findViewById<SmartRefreshLayout>(R.id.smartRefresh),
            findViewById<StateLayout>(R.id.stateLayout)
        )
        // The gold label shows 0 when the wallet info is null.
        AppVM.walletInfoData.observe(context, {
                findViewById<TextView>(R.id.tvGold).text = (it?.gold ?: 0).toString()
            }, true)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }
}
