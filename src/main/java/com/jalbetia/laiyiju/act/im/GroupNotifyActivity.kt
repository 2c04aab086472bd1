/*
 * Shows a group's announcement and lets the owner edit and save it. All screen data comes from
 * intent extras, read lazily on first use. The right title-bar button drives a two-step flow
 * through editMode: the first press unlocks the text field and opens the keyboard, and the second
 * press validates the text and sends it through groupVM.setGroupInfo. initData ties the loading
 * popup to setGroupInfoResult, so a successful save posts ImEvent.UpdateGroupInfo and closes the
 * screen.
 */
package com.jalbetia.laiyiju.act.im

import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.core.color
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.visible
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.BaseTitleActivity
import com.jalbetia.laiyiju.vm.im.GroupVM
import com.jalbetia.laiyiju.vm.im.ImEvent
import kotlinx.android.synthetic.main.activity_group_notify.*

class GroupNotifyActivity : BaseTitleActivity() {
    val groupId: String by lazy { intent.getStringExtra("groupId") }
    // Left nullable so initView can tell a missing or empty announcement apart and pick a hint.
    val groupNotify: String? by lazy { intent.getStringExtra("groupNotify") }
    val ownerName: String by lazy { intent.getStringExtra("ownerName") ?: "" }
    val ownerAvatar: String by lazy { intent.getStringExtra("ownerAvatar") ?: "" }
    val modifyTime: String by lazy { intent.getStringExtra("modifyTime") ?: "" }
    val isOwner: Boolean by lazy { intent.getBooleanExtra("isOwner", false) }
    // Once set to true it stays true, so every later right-click is a save attempt.
    var editMode = false
    val groupVM: GroupVM by lazy { getVM(GroupVM::class.java) }
    // Touching outside does not dismiss the popup. It is bound to setGroupInfoResult in initData.
    val loadingPopupView: LoadingPopupView by lazy {
        XPopup.Builder(this)
            .dismissOnTouchOutside(false)
            .asLoading("正在修改")
    }

    override fun getBodyLayout() = R.layout.activity_group_notify

    override fun initView() {
        super.initView()
        setupTitleBar(title = "群公告", rightText = "编辑", rightVisible = isOwner)
        slOwner.setup(leftText = ownerName, rightText = modifyTime)
        slOwner.leftImageView().apply {
            visible()
            load(ownerAvatar, R.mipmap.def_avatar, isCircle = true)
        }
        // Starts read-only. Only onRightClick enables the field, and that button is shown only
        // when isOwner is true.
        etNotify.isEnabled = false
        etNotify.setText(groupNotify)
        // With no announcement, an owner sees "请填写群公告" and anyone else sees "暂无公告".
        if (groupNotify.isNullOrEmpty()) etNotify.setHint(if (isOwner) "请填写群公告" else "暂无公告")
        else etNotify.setHint("")
    }

    override fun onRightClick() {
        super.onRightClick()
        if (!editMode) {
            editMode = true
            setupTitleBar(title = "群公告", rightText = "完成", rightVisible = isOwner)
            etNotify.isEnabled = true
            etNotify.setBackgroundColor(color(R.color.window_bg))
            etNotify.requestFocus()
            KeyboardUtils.showSoftInput()
        } else {
            val notify = etNotify.text.toString().trim()
            // The text is trimmed first, so input of "   " is rejected here and the screen stays
            // in edit mode.
            if (notify.isEmpty()) {
                ToastUtils.showShort("群公告不能为空")
                return
            }
            groupVM.setGroupInfo(groupId = groupId, notification = notify)
        }
    }

    override fun initData() {
        // On success it toasts, hides the keyboard, notifies listeners and finishes the activity.
        loadingPopupView.observeState(this, groupVM.setGroupInfoResult, onSuccess = {
            ToastUtils.showShort("修改成功")
            KeyboardUtils.hideSoftInput(this)
            LiveEventBus.get<Any>(ImEvent.UpdateGroupInfo).post(null)
            finish()
        }, autoDismiss = true)
    }
}
