/*
 * Builds the personal "my" tab. initView observes AppVM.userData and switches the header and
 * member card between a logged-out look and one filled from the user object. It then wires each
 * entry row to an activity or H5 page, and most of those handlers go through ifLogin. initData
 * separately shows or hides the recharge row from SystemVM.checkOnline. Click handlers read
 * AppVM.userData.value at tap time, not the copy the observer last rendered.
 */
package com.jalbetia.laiyiju.frag

import android.content.Intent
import android.graphics.Color

import com.blankj.utilcode.util.AdaptScreenUtils
import com.lxj.androidktx.base.PagerLazyFragment
import com.lxj.androidktx.base.WebActivity
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.sizeDrawable
import com.lxj.androidktx.core.toBundle
import com.lxj.androidktx.core.visible
import com.lxj.xpopup.XPopup
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.childmode.ChildModeActivity
import com.jalbetia.laiyiju.act.moment.PersonalCenterActivity
import com.jalbetia.laiyiju.act.my.AccountSecureActivity
import com.jalbetia.laiyiju.act.my.BuyVIPActivity
import com.jalbetia.laiyiju.act.my.FocusFansVistorActivity
import com.jalbetia.laiyiju.act.my.KuFangActivity
import com.jalbetia.laiyiju.act.my.RechargeActivity
import com.jalbetia.laiyiju.act.my.WalletActivity
import com.jalbetia.laiyiju.act.setting.SettingActivity
import com.jalbetia.laiyiju.global.H5Page
import com.jalbetia.laiyiju.global.Util
import com.jalbetia.laiyiju.global.ifLogin
import com.jalbetia.laiyiju.pop.ShareH5Popup
import com.jalbetia.laiyiju.vm.AppVM
import com.jalbetia.laiyiju.vm.SystemVM
import kotlinx.android.synthetic.main.fragment_my.*

class MyFragment : PagerLazyFragment(){

    // The synthetic view properties used below, such as tvUnlogin1 and avatar, come from this
    // layout through the kotlinx synthetic import.
    override fun getLayoutId() = R.layout.fragment_my

    override fun initView() {
        AppVM.userData.observe(this, {
            // The observer can fire again on every login or logout, so each branch sets the same
            // shared fields (visibility, member texts, openMember fill). A field set in only one
            // branch would keep its old value after a switch.
            if(it == null){
                tvUnlogin1.visible()
                tvUnlogin2.visible()
                tvUnlogin3.visible()
                avatar.setImageResource(R.mipmap.def_avatar)
                name.gone()
                ivMemberLevel.gone()
                userid.gone()
                progressbar.gone()
                tvLevel.gone()
                tvExp.gone()

                tvMemberStatus.text = "未开通"
                tvMemberProfit.text = "开通会员领取会员权益"
                openMember.text = "开通"
                // This semi-transparent white fill is what the logged-in branch clears by writing
                // 0.
                openMember.mSolid = Color.parseColor("#99ffffff")
            }else{
                tvUnlogin1.gone()
                tvUnlogin2.gone()
                tvUnlogin3.gone()
                avatar.load(it.sPhoto,R.mipmap.def_avatar, isCircle = true)
                name.visible()
                ivMemberLevel.visible()
                userid.visible()
                progressbar.visible()
                tvLevel.visible()
                tvExp.visible()

                name.text = it.sNickName.toString()
                name.setTextColor(it.getNameColor())
                // Puts the sex icon on the name as a compound drawable sized 13pt, which
                // AdaptScreenUtils converts to pixels.
                name.sizeDrawable(AdaptScreenUtils.pt2Px(13f),0,0,it.getSexIcon(),0)
                ivMemberLevel.setImageResource(it.getMemberIcon())
                userid.text = "用户ID:"+it.sIde
                // A missing level shows as LV0.
                tvLevel.text = "LV${it.sLevel?:0}"
                progressbar.max = it.currLevelTotalPoint
                progressbar.progress = it.currLevelFinishPoint
                // Reads back from the progress bar rather than the user object. For example, a
                // total of 500 with 320 finished gives 再积180经验值可升级. ProgressBar clamps progress to
                // max, so if finished points are greater than the total, the text shows 0.
                tvExp.text = "再积${progressbar.max-progressbar.progress}经验值可升级"
                tvFocusNum.text = it.getFocusCount()
                tvFansNum.text = it.getFansCount()
                tvVisitorNum.text = it.getVisitorCount()

                // A null nMemberType counts as 0. Only a positive value marks the user as a
                // member, and the same test picks the status and profit texts on the next line.
                tvMemberStatus.text = if((it.nMemberType?:0) > 0) "已开通" else "未开通"
                tvMemberProfit.text = if((it.nMemberType?:0) > 0) "我的会员权益" else "开通会员领取会员权益"
                openMember.text = "查看"
                openMember.mSolid = 0

            }
        },true)

        tvCheckin.click {
            ifLogin {
                Util.startH5(H5Page.CheckInUrl,"签到")
            }
        }

        llMember.click {
            ifLogin { startActivity(Intent(activity, BuyVIPActivity::class.java)) }
        }

        openMember.click {
            ifLogin { startActivity(Intent(activity, BuyVIPActivity::class.java)) }
        }

        tvChongZhi.click {
            ifLogin { startActivity(Intent(activity, RechargeActivity::class.java))  }
        }

        tvShangCheng.click {
            ifLogin { Util.startH5(H5Page.ShopUrl,"商城",rightIconRes =  R.mipmap.shaixuan_icon)  }
        }

        tvKuFang.click {
            ifLogin { startActivity(Intent(activity, KuFangActivity::class.java)) }
        }

        tvQianBao.click {
            ifLogin { startActivity(Intent(activity, WalletActivity::class.java)) }
        }

        tvRenwu.click {
            ifLogin { Util.startH5(H5Page.TaskUrl,"任务中心")  }
        }

        tvPaiHang.click {
            ifLogin { Util.startH5(H5Page.TopNUrl)  }
        }

        tvXunZang.click {
            ifLogin {
                WebActivity.start("勋章",H5Page.MedalUrl)
            }
        }

        tvGeRenXiu.click {
        }

        tvAnQuan.click {
            ifLogin { startActivity(Intent(activity, AccountSecureActivity::class.java)) }
        }

        tvQingShaoNian.click {
            ifLogin { startActivity(Intent(activity, ChildModeActivity::class.java)) }
        }

        tvSheZhi.click {
            ifLogin { startActivity(Intent(activity, SettingActivity::class.java)) }
        }

        tvBangzhu.click {
            ifLogin { Util.startH5(H5Page.HelpUrl,"帮助")  }
        }

        tvInvite.click {
            // This handler is not wrapped in ifLogin. With no user, the interpolated id becomes
            // the text null in the uid parameter, and the title falls back to the generic invite
            // line. The share popup is given the fragment's context with a non-null assertion.
            XPopup.Builder(context).asCustom(ShareH5Popup(context!!,"${H5Page.InviteUrl}&uid=${AppVM.userData.value?.id}",
                if(AppVM.isLogin()) "${AppVM.userData.value?.getDisplayName()}等你来一局" else "我在来一局App等你","海量小游戏，合作与对战，大家一起嗨翻天")).show()
        }
        // Same share popup and arguments as tvInvite, so edits to the invite text or link must be
        // made in both places.
        btnInvite.click {
            XPopup.Builder(context).asCustom(ShareH5Popup(context!!,"${H5Page.InviteUrl}&uid=${AppVM.userData.value?.id}",
                if(AppVM.isLogin()) "${AppVM.userData.value?.getDisplayName()}等你来一局" else "我在来一局App等你","海量小游戏，合作与对战，大家一起嗨翻天")).show()
        }

        llFocus.click {
            // Each of the three rows opens FocusFansVistorActivity and differs only in the index
            // extra: 0 here, 1 for fans, 2 for visitors.
            ifLogin { startActivity(Intent(activity, FocusFansVistorActivity::class.java).apply { putExtras(arrayOf("index" to 0).toBundle()!!) }) }
        }

        llFans.click {
            ifLogin { startActivity(Intent(activity, FocusFansVistorActivity::class.java).apply { putExtras(arrayOf("index" to 1).toBundle()!!) }) }
        }

        llVisitor.click {
            ifLogin { startActivity(Intent(activity, FocusFansVistorActivity::class.java).apply { putExtras(arrayOf("index" to 2).toBundle()!!) }) }
        }

        rlHead.click {
            // Calling toString on the nullable id yields the text null, not a missing extra, when
            // no user is loaded.
            ifLogin { startActivity(Intent(activity, PersonalCenterActivity::class.java).apply { putExtras(arrayOf("uid" to AppVM.userData.value?.id.toString()).toBundle()!!) }) }
        }
    }

    override fun initData() {
        // The recharge row is visible only while checkOnline is true. This observer is registered
        // in initData, not initView, but it drives a view on this same layout.
        SystemVM.checkOnline.observe(this, {
            if (!it){
                llRecharge.gone()
            }else{
                llRecharge.visible()
            }
        },true)
    }

}
