/*
 * Screen that either starts a group chat or adds members to an existing group, depending on
 * whether a "groupId" extra is present. It hosts a friend list fragment in check mode and listens
 * on the event bus for the selected friends. It sends them to a one-to-one chat, to a group-name
 * popup followed by group creation, or to a member invite through GroupVM. The view model's
 * createGroupResult and inviteMembersResult drive one shared loading popup and close the screen on
 * success.
 */
package com.jalbetia.laiyiju.act.im

import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.replace
import com.lxj.androidktx.core.startActivity
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.BaseTitleActivity
import com.jalbetia.laiyiju.frag.im.FriendListFragment
import com.jalbetia.laiyiju.global.EventAction
import com.jalbetia.laiyiju.pop.EditPopup
import com.jalbetia.laiyiju.vm.im.GroupVM
import com.jalbetia.laiyiju.vm.im.ImEvent
import com.tencent.imsdk.v2.V2TIMFriendInfo

/**
 * 创建讨论组，添加群界面
 */
class CreateGroupActivity : BaseTitleActivity() {

    override fun getBodyLayout() = R.layout.frag_container
    val groupVM by lazy { getVM<GroupVM>() }
    /**
     * Read lazily from the intent; it is null when the screen is opened without a "groupId" extra.
     */
    val groupId by lazy { intent.getStringExtra("groupId") }
    var addToGroup = false

    val loadingPopupView: LoadingPopupView by lazy  {
        XPopup.Builder(this)
            .dismissOnTouchOutside(false)
            .asLoading("正在创建")
    }

    override fun initView() {
        super.initView()
        // A null or empty groupId selects create mode; any non-empty id selects add mode.
        addToGroup = !groupId.isNullOrEmpty()
        setupTitleBar(if (addToGroup)"添加群友" else "发起群聊")
        if (addToGroup) {
            // Both result observers share this one loading popup, so only its title changes for
            // add mode.
            loadingPopupView.setTitle("正在添加")
        }
    }

    override fun initData() {
        // The fragment gets groupId even when it is null; the checked friends come back through
        // the EventAction.SelectFriends observer below.
        replace<FriendListFragment>(R.id.fragContainer,  "isCheckMode" to true, "addToGroup" to true, "groupId" to groupId)
        LiveEventBus.get<ArrayList<V2TIMFriendInfo>>(EventAction.SelectFriends)
            .observe(this@CreateGroupActivity) { friends ->
                if (friends.isEmpty()) return@observe
                // A single pick opens a one-to-one chat instead of a new group; when adding to an
                // existing group it is invited like several. An empty pick does nothing.
                if (friends.size == 1 && !addToGroup) {
                    startActivity<ChatActivity>("targetId" to friends[0].userID, "isC2C" to true)
                } else {
                    if (addToGroup) {
                        val ids = friends.map { it.userID }
                        // groupId is non-empty here because addToGroup is true only for a
                        // non-empty id.
                        groupVM.inviteMember(groupId, ids)
                    } else {
                        // 填写群名
                        XPopup.Builder(this).asCustom(
                            EditPopup(
                                this,
                                "群组名称",
                                "群组名称2-8个字符",
                                8,
                                onConfirm = { text ->
                                    if (text.length < 2) {
                                        // A one-character name such as "A" is rejected here with a
                                        // toast, and onConfirm returns false.
                                        ToastUtils.showShort("名称至少2个字符")
                                        false
                                    } else {
                                        val ids = friends.map { it.userID }
                                        // Creation runs through the view model, and its outcome
                                        // arrives through the createGroupResult observer below.
                                        groupVM.createGroup(text, memberIds = ids)
                                        true
                                    }
                                },
                            )
                        ).show()
                    }
                }
            }

        loadingPopupView.observeState(
            this,
            groupVM.createGroupResult,
            onSuccess = {
                ToastUtils.showShort("创建成功")
                startActivity<ChatActivity>("targetId" to groupVM.createGroupResult.value, "isC2C" to false)
                finish()
            }
        )
        loadingPopupView.observeState(
            this,
            groupVM.inviteMembersResult,
            onSuccess = {
                ToastUtils.showShort("添加成功")
                LiveEventBus.get<String>(ImEvent.UpdateGroupInfo).post(groupId)
                finish()
            }
        )
    }

}
