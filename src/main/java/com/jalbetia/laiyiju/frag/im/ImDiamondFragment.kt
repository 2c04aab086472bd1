/*
 * Shows a grid of diamond amounts and the user's diamond balance, and starts a tipping screen for
 * the chosen amount. The target ID and the isC2C flag come from the arguments and are captured
 * once in initView for every cell's click handler. Each tap opens DaShangActivity with the amount,
 * the target and an inGroup flag that is the inverse of isC2C. The recharge link opens
 * RechargePopup, and the balance follows AppVM.walletInfoData.
 */
package com.jalbetia.laiyiju.frag.im

import android.content.Intent
import android.graphics.Color
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import com.blankj.utilcode.util.AdaptScreenUtils
import com.lxj.androidktx.base.PagerLazyFragment
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.toBundle
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.widget.ShapeFrameLayout
import com.lxj.xpopup.XPopup
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.im.DaShangActivity
import com.jalbetia.laiyiju.pop.RechargePopup
import com.jalbetia.laiyiju.vm.AppVM
import com.jalbetia.laiyiju.vm.GiftVM
import kotlinx.android.synthetic.main.fragment_im_diamond.*

class ImDiamondFragment : PagerLazyFragment() {

    val giftVM by lazy { getVM(GiftVM::class.java) }

    // -1 matches no position, so no cell is highlighted. The binder compares it with p; for
    // example, 2 would colour the 128 cell's stroke and text green.
    var selectIndex = -1

    // num 0 marks the custom entry, labelled "自定义" instead of an amount.
    val list =
        listOf(
            DiamondInfo(6, R.mipmap.zuanshi6),
            DiamondInfo(68, R.mipmap.zuanshi68),
            DiamondInfo(128, R.mipmap.zuanshi128),
            DiamondInfo(500, R.mipmap.zuanshi500),
            DiamondInfo(0, R.mipmap.zuanshi_zidingyi)
        )

    override fun getLayoutId() = R.layout.fragment_im_diamond

    override fun initView() {
        val targetId = arguments?.getString("targetId")
        // A missing flag gives false, which makes inGroup true in the click extras.
        val isC2C = arguments?.getBoolean("isC2C", false) ?: false
        tvRecharge.click {
            XPopup.Builder(context).asCustom(RechargePopup(context!!, "diamond")).show()

        }

        // Converts 8pt to pixels for the left and right padding only; the existing top and bottom
        // padding are kept.
        val padding = AdaptScreenUtils.pt2Px(8f)
        rv.apply {
            setPadding(padding, paddingTop, padding, paddingBottom)

            vertical(4)
                .bindData(list, R.layout.adapter_im_diamond) { h, t, p ->
                    h.getView<ShapeFrameLayout>(R.id.flImage).setStroke(if (selectIndex == p) Color.parseColor("#43CC8C") else Color.parseColor("#ECECEC"))
                    h.getView<ImageView>(R.id.image).apply {
                        setImageResource(t.icon)
                    }
                    h.getView<TextView>(R.id.text).apply {
                        // For example, 68 becomes "68钻石".
                        text = if (t.num == 0) "自定义" else t.num.toString() + "钻石"
                        setTextColor(Color.parseColor(if (selectIndex == p) "#43CC8C" else "#999999"))
                    }
                    h.itemView.click {
                        // num is sent as a string, so the custom cell sends "0"; targetId may be
                        // null if the argument was absent.
                        startActivity(Intent(activity, DaShangActivity::class.java).apply {
                            putExtras(arrayOf(
                                "num" to t.num.toString(),
                                "targetId" to targetId,
                                "inGroup" to !isC2C
                            ).toBundle()!!)
                        })
                    }
                }
        }

        btnSend.click {

        }
    }

    override fun initData() {
        // This observer is tied to the fragment's view, which initData runs again for. A null
        // wallet or diamond value shows "0".
        AppVM.walletInfoData.observe(viewLifecycleOwner, Observer {
            tvDiamond.text = it?.getDisplayDiamond()?.toString() ?: "0"
        }, true)
    }
}
