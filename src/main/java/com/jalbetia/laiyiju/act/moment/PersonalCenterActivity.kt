/*
 * Shows a user's profile page: a background banner, name, level, ID and constellation, with that
 * user's moments listed below. initView compares the signed-in user's id with the "uid" extra to
 * choose between the viewer's own profile and another user's. The own profile shows the publish
 * card and edit button and fills its header from AppVM.userData. Another user's profile shows an
 * add-friend button and fetches the user through userVM, whose result initData turns into the same
 * setupUserInfo call. momentVM gets the uid and a scene in initView, and initData binds it to the
 * list and refresh layout.
 */
package com.jalbetia.laiyiju.act.moment

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.ClipboardUtils
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.base.AdaptActivity
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.core.visible
import com.lxj.androidktx.widget.ShapeLinearLayout
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.xpopup.XPopup
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.adapter.CommonBannerAdapter
import com.jalbetia.laiyiju.adapter.MomentAdapter
import com.jalbetia.laiyiju.global.EventAction
import com.jalbetia.laiyiju.pop.AddFriendQrCodePopup
import com.jalbetia.laiyiju.pop.EditPopup
import com.jalbetia.laiyiju.view.LevelTextView
import com.jalbetia.laiyiju.vm.AppVM
import com.jalbetia.laiyiju.vm.FriendApiVM
import com.jalbetia.laiyiju.vm.MomentVM
import com.jalbetia.laiyiju.vm.ReportVM
import com.jalbetia.laiyiju.vm.User
import com.jalbetia.laiyiju.vm.UserVM
import com.jalbetia.laiyiju.vm.im.FriendVM
import com.youth.banner.Banner
import com.youth.banner.indicator.RectangleIndicator

class PersonalCenterActivity : AdaptActivity() {

    val friendApiVM by lazy { getVM(FriendApiVM::class.java) }
    val reportVM by lazy { getVM(ReportVM::class.java) }
    val momentVM by lazy { getVM(MomentVM::class.java) }
    val userVM by lazy { getVM(UserVM::class.java) }
    val friendVM by lazy { getVM(FriendVM::class.java) }
    /**
     * Null when the extra is absent; every own-profile check compares this string against the
     * signed-in id turned into a string.
     */
    val uid by lazy { intent.getStringExtra("uid") }

    override fun getLayoutId() = R.layout.activity_personal_center

    val loadingPopupView by lazy { XPopup.Builder(this).asLoading() }

    @SuppressLint("SetTextI18n")
    override fun initView() {
        momentVM.uid = uid
        // The id is turned into a string so it can be compared with the string extra, and a match
        // selects the own-profile setup.
        if (AppVM.userData.value?.id.toString() == uid) {
            // 是自己
            momentVM.scene = MomentVM.ProfileScene
            findViewById<CardView>(R.id.card).visible()
            findViewById<ImageView>(R.id.edit).visible()
            // Null values are skipped, so the header is filled only once user data exists and is
            // filled again on each later change.
            AppVM.userData.observe(this, Observer {
                it ?: return@Observer
                setupUserInfo(it)
            }, true)
        } else {
            findViewById<ShapeLinearLayout>(R.id.btnAddFriend).visible()
            // The text typed in the popup is sent with this uid as the friend request message.
            findViewById<ShapeLinearLayout>(R.id.btnAddFriend).click {
                XPopup.Builder(this)
                    .asCustom(
                        EditPopup(
                            this,
                            title = "添加好友",
                            hint = "你好，一起玩吗",
                            confirmText = "发送申请"
                        ) { friendVM.addFriend(uid, it);true })
                    .show()
            }
            // The fetched user arrives on userVM.userResult, which initData observes before
            // calling setupUserInfo.
            userVM.getUser(uid)
            momentVM.scene = MomentVM.OtherProfileScene
        }
        findViewById<Banner<*, *>>(R.id.bgBanner).setIndicator(RectangleIndicator(this))
        findViewById<ImageView>(R.id.back).click {
            finish()
        }
        findViewById<ImageView>(R.id.edit).click {
            startActivity(Intent(this, EditInfoActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        findViewById<CardView>(R.id.card).click {
            startActivity(Intent(this, PubMomentActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        findViewById<ImageView>(R.id.qr).click {
            XPopup.Builder(this)
                .asCustom(AddFriendQrCodePopup(this, uid))
                .show()
        }
        // The threshold is 300 pt converted to pixels. Past it, the top bar turns white with a 1
        // pt line, dark icons and the moment title shown. At exactly 300 pt or less, it stays
        // transparent with white icons and no title.
        findViewById<NestedScrollView>(R.id.scrollView).setOnScrollChangeListener(View.OnScrollChangeListener { _, _, scrollY, _, _ ->
            if (scrollY > AdaptScreenUtils.pt2Px(300f)) {
                findViewById<ShapeLinearLayout>(R.id.llTop).setLineSize(AdaptScreenUtils.pt2Px(1f))
                findViewById<ShapeLinearLayout>(R.id.llTop).setBackgroundColor(Color.WHITE)
                findViewById<ImageView>(R.id.back).setImageResource(R.mipmap.ic_back)
                findViewById<ImageView>(R.id.qr).setImageResource(R.mipmap.erweima_heise_icon)
                findViewById<ImageView>(R.id.edit).setImageResource(R.mipmap.bianji_heise_icon)
                findViewById<TextView>(R.id.moment).visible()
            } else {
                findViewById<ShapeLinearLayout>(R.id.llTop).setLineSize(0)
                findViewById<ShapeLinearLayout>(R.id.llTop).setBackgroundColor(Color.TRANSPARENT)
                findViewById<ImageView>(R.id.back).setImageResource(R.mipmap.ic_back_white)
                findViewById<ImageView>(R.id.qr).setImageResource(R.mipmap.ic_personal_qr)
                findViewById<ImageView>(R.id.edit).setImageResource(R.mipmap.ic_edit)
                findViewById<TextView>(R.id.moment).gone()
            }
        })
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = null
        // The adapter is handed the list held in momentVM.listData, which must already be non-null
        // here. It is always given ProfileScene, whatever scene momentVM was set to.
        findViewById<RecyclerView>(R.id.recyclerView)
            .vertical()
            .divider(Color.parseColor("#F8F6F2"))
            .adapter = MomentAdapter(
            momentVM.listData.value!!,
            MomentVM.ProfileScene,
            this,
            friendApiVM,
            momentVM,
            reportVM
        )
    }

    /**
     * Any null or empty background list falls back to the single default image. A null level shows
     * as "LV0", and a null constellation as "无". The member and gender icons are made visible only
     * when their resource id is nonzero.
     */
    @SuppressLint("SetTextI18n")
    fun setupUserInfo(user: User) {
        findViewById<Banner<Any, CommonBannerAdapter>>(R.id.bgBanner).setAdapter(
            CommonBannerAdapter(
                user.sBackgroundImg.takeIf { !it.isNullOrEmpty() } ?: listOf(R.mipmap.morenzhanshi_bj),
                true,
                0f
            )
        )
        // Rotation starts only after the adapter has been set.
        findViewById<Banner<*, *>>(R.id.bgBanner).start()
        findViewById<TextView>(R.id.name).text = user.sNickName
        findViewById<TextView>(R.id.name).setTextColor(user.getNameColor())
        if (user.getMemberIcon() != 0) {
            findViewById<ImageView>(R.id.ivMember).visible()
            findViewById<ImageView>(R.id.ivMember).setImageResource(user.getMemberIcon())
        }
        if (user.getSexIcon() != 0) {
            findViewById<ImageView>(R.id.gender).visible()
            findViewById<ImageView>(R.id.gender).setImageResource(user.getSexIcon())
        }
        findViewById<LevelTextView>(R.id.level).text = "LV" + (user.sLevel ?: 0)
        findViewById<ShapeTextView>(R.id.userid).text = user.sIde.toString()
        // Tapping the ID copies sIde to the clipboard and confirms with a toast.
        findViewById<ShapeTextView>(R.id.userid).click {
            ClipboardUtils.copyText(user.sIde)
            ToastUtils.showShort("已复制")
        }
        findViewById<ShapeTextView>(R.id.xingzuo).text = user.sCons ?: "无"
    }

    override fun initData() {
        // When a moment is published elsewhere, the list is reloaded so the new post appears.
        LiveEventBus.get<Any>(EventAction.PubMoment).observe(this) { momentVM.refresh() }
        // The list is bound using the uid and scene that momentVM was given in initView.
        momentVM.bindRecyclerView(this, findViewById(R.id.recyclerView), findViewById(R.id.smartRefresh))
        // The loading popup follows the state of userResult, and on success the value is read with
        // a non-null assertion.
        loadingPopupView.observeState(this, userVM.userResult, onSuccess = {
            setupUserInfo(userVM.userResult.value!!)
        })
        friendVM.friendInfo.observe(this) {
            // A relation of 3 hides the add-friend button, and any other value shows it.
            if (it.relation == 3) {
                findViewById<ShapeLinearLayout>(R.id.btnAddFriend).gone()
            } else {
                findViewById<ShapeLinearLayout>(R.id.btnAddFriend).visible()
            }
        }
        // Unlike the check in initView, this one asserts that AppVM.userData is non-null. The own
        // profile hides the button, and otherwise the relation query feeds the observer above.
        if (uid == AppVM.userData.value!!.id.toString()) {
            findViewById<ShapeLinearLayout>(R.id.btnAddFriend).gone()
        } else {
            friendVM.getFriendInfo(uid)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The banner is destroyed so that it stops its rotation.
        findViewById<Banner<*, *>>(R.id.bgBanner).destroy()
    }
}
