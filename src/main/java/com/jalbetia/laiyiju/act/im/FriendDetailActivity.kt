/*
 * Shows the detail screen for one chat friend, using the avatar, name and membership level passed
 * in the intent, and offers four actions: open their profile, search chat records, clear local
 * messages and delete the friend. initView fills the header and wires the clicks. Each destructive
 * action first asks for confirmation in a ConfirmPopup and then calls a view model. initData
 * observes those view models' results through one shared loading popup and shows a toast on
 * success. The screen also closes whenever a ScrollToMessage event arrives on LiveEventBus.
 */
package com.jalbetia.laiyiju.act.im

import android.content.Intent
import android.widget.TextView
import androidx.lifecycle.Observer
import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.sizeDrawable
import com.lxj.androidktx.core.toBundle
import com.lxj.androidktx.core.visible
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.androidktx.widget.SuperLayout
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.BaseTitleActivity
import com.jalbetia.laiyiju.act.moment.PersonalCenterActivity
import com.jalbetia.laiyiju.pop.ConfirmPopup
import com.jalbetia.laiyiju.vm.FriendApiVM
import com.jalbetia.laiyiju.vm.im.FriendVM
import com.jalbetia.laiyiju.vm.im.ImEvent
import com.jalbetia.laiyiju.vm.im.MsgVM

class FriendDetailActivity : BaseTitleActivity() {

    /**
     * Every action keys on this id: profile, history search, message clearing and friend deletion
     * all use it.
     */
    val friendId: String by lazy { intent.getStringExtra("friendId") }

    val name: String? by lazy { intent.getStringExtra("name") }

    val avatar: String? by lazy { intent.getStringExtra("avatar") }

    /**
     * When the extra is absent this defaults to "0", which matches no badge branch below.
     */
    val member: String by lazy { intent.getStringExtra("member") ?: "0" }

    /**
     * One popup instance is shared by both delete-result observers in initData.
     */
    val loadingPopupView: LoadingPopupView by lazy { XPopup.Builder(this).dismissOnTouchOutside(false).asLoading("正在删除") }

    val msgVM: MsgVM by lazy { getVM(MsgVM::class.java) }

    val friendVM: FriendVM by lazy { getVM(FriendVM::class.java) }

    val friendApiVM: FriendApiVM by lazy { getVM(FriendApiVM::class.java) }

    override fun getBodyLayout(): Int {

        return R.layout.activity_friend_detail
    }

    override fun initView() {
        super.initView()

        // msgVM is initialised with this friend's id before the clear button is wired, so it is
        // set up before deleteAllLocalMessage can be called.
        msgVM.init(this, friendId, true, false)

        setupTitleBar("更多")

        findViewById<SuperLayout>(R.id.slUser).apply {
            leftImageView().apply {
                visible()
                load(avatar, R.mipmap.def_avatar, isCircle = true, isCrossFade = true)
            }
            leftTextView().apply {
                visible()
                text = name
                // badge icon by membership level
                var memberDrawable = if (member.toInt() == 1) R.mipmap.baiyin
                else if (member.toInt() == 2) R.mipmap.huangjin
                else if (member.toInt() == 3) R.mipmap.zijin
                else 0
                // The width is 22pt converted to pixels. For level 0, or any level outside 1 to 3,
                // the drawable id passed here is 0.
                sizeDrawable(AdaptScreenUtils.pt2Px(22f), 0, 0, memberDrawable)
            }
            click {
                startActivity(Intent(
                    this@FriendDetailActivity,
                    PersonalCenterActivity::class.java
                ).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtras(arrayOf("uid" to friendId).toBundle()!!)
                })
            }

        }
        findViewById<ShapeTextView>(R.id.tvSeeHistory).click {
            startActivity(Intent(this@FriendDetailActivity, SearchChatRecordActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The friend id goes out as targetId, with isC2C set to true.
                putExtras(arrayOf("targetId" to friendId, "isC2C" to true).toBundle()!!)
            })
        }
        findViewById<ShapeTextView>(R.id.tvClear).click {
            XPopup.Builder(this)
                .asCustom(
                    ConfirmPopup(
                        this@FriendDetailActivity,
                        "你确定要删除所有聊天记录吗？"
                    ) {
                        // This runs only after the user confirms in the popup; the outcome is
                        // reported through deleteAllMsgResult in initData.
                        msgVM.deleteAllLocalMessage()
                    }).show()
        }
        findViewById<TextView>(R.id.tvDelFriend).click {
            XPopup.Builder(this)
                .asCustom(
                    ConfirmPopup(
                        this@FriendDetailActivity,
                        "你确定要删除好友吗？"
                    ) {
                        // The id is wrapped in a one-element list. Success arrives later through
                        // deleteFriendResult, not here.
                        friendVM.deleteFriend(listOf(friendId))
                    }).show()
        }
    }

    override fun initData() {
        loadingPopupView.observeState(this, msgVM.deleteAllMsgResult, onSuccess = {
            ToastUtils.showShort("已全部删除")
        })
        loadingPopupView.observeState(this, friendVM.deleteFriendResult, onSuccess = {
            ToastUtils.showShort("好友已删除")
            friendApiVM.delFriend(listOf(friendId))
            finish()
        })
        LiveEventBus
            .get<Any>(ImEvent.ScrollToMessage)
            .observe(this, Observer {
                // The event payload is ignored; any ScrollToMessage post closes this screen.
                finish()
            })
    }
}
