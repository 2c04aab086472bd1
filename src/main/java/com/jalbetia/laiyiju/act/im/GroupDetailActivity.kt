/*
 * Shows one IM group's details (title, member grid, notice, member count) and the owner-only or
 * member-only actions (rename, transfer, dismiss, quit, clear history). initData calls
 * getGroupInfo; each groupInfo emission sets up the title and actions and then requests the first
 * member page, and each memberList emission shows the content and wires the member-dependent
 * clicks. Results of rename, quit, dismiss and clear come back through observed states tied to one
 * shared loading popup. Refresh events from the event bus rerun getGroupInfo, which repeats this
 * whole chain.
 */
package com.jalbetia.laiyiju.act.im

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.sizeDrawable
import com.lxj.androidktx.core.startActivity
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.core.visible
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.statelayout.StateLayout
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.BaseTitleActivity
import com.jalbetia.laiyiju.pop.ConfirmPopup
import com.jalbetia.laiyiju.pop.EditPopup
import com.jalbetia.laiyiju.vm.GroupApiVM
import com.jalbetia.laiyiju.vm.im.GroupVM
import com.jalbetia.laiyiju.vm.im.ImEvent
import com.jalbetia.laiyiju.vm.im.ImVM
import com.jalbetia.laiyiju.vm.im.MsgVM

class GroupDetailActivity : BaseTitleActivity() {
    val groupVM : GroupVM by lazy { getVM(GroupVM::class.java) }
    val groupApiVM : GroupApiVM by lazy { getVM(GroupApiVM::class.java) }
    /**
     * The Intent must carry a non-null "groupId" extra, because this non-null property is read
     * from it on first use.
     */
    val groupId : String by lazy { intent.getStringExtra("groupId") }

    val msgVM : MsgVM by lazy { getVM(MsgVM::class.java)}

    /**
     * One popup is reused for every observed operation state, and it cannot be dismissed by
     * touching outside it.
     */
    val loadingPopupView : LoadingPopupView by lazy {
        XPopup.Builder(this)
            .dismissOnTouchOutside(false)
            .asLoading("")
    }

    override fun getBodyLayout() = R.layout.activity_group_detail

    override fun initView() {
        super.initView()
        val rv = findViewById<RecyclerView>(R.id.rvMembers)
        rv.vertical(5)
            .bindData(groupVM.memberList.value!!, R.layout.adapter_group_member){ holder, t, position ->
                holder.getView<ImageView>(R.id.img).load(t.faceUrl, R.mipmap.def_avatar, isCircle = true, isCrossFade = true)
                holder.getView<TextView>(R.id.name).text = t.nickName
                holder.itemView.click {
                }
            }
        // Stays in the loading state until the first memberList emission calls showContent.
        findViewById<StateLayout>(R.id.stateLayout).showLoading()
        findViewById<ImageView>(R.id.add).click {
            startActivity<CreateGroupActivity>("groupId" to groupId)
        }
        findViewById<ShapeTextView>(R.id.tvSeeHistory).click {
            startActivity<SearchChatRecordActivity>("targetId" to groupId, "isC2C" to false)
        }
    }

    override fun initData() {
        loadingPopupView.observeState(this, msgVM.deleteAllMsgResult, onSuccess = {
            ToastUtils.showShort("已全部删除")
        })
        // Sets up msgVM for this group with the second flag false, which is also the isC2C value
        // sent to the history search. This must run before the clear-history action calls
        // deleteAllLocalMessage.
        msgVM.init(this, groupId, false, false)
        groupVM.memberList.observe(this){ members ->
            findViewById<StateLayout>(R.id.stateLayout).showContent()
            findViewById<ShapeTextView>(R.id.tvNotify).click {
                // If the current user is not among the loaded members, the notice screen does not
                // open.
                val me = members.firstOrNull { it.userID == ImVM.myId() }
                if(me == null){
                    return@click
                }
                // 400 is the group owner role
                val isOwner = me.role == 400
                val groupInfo = groupVM.groupInfo.value!!
                // the notice is the owner's, so the owner is shown as its author
                val author = members.firstOrNull { it.userID == groupInfo.owner } ?: me
                startActivity<GroupNotifyActivity>("groupId" to groupId, "groupNotify" to groupInfo.notification, "isOwner" to isOwner,
                "ownerName" to author.nickName,"ownerAvatar" to author.faceUrl,"modifyTime" to  TimeUtils.getFriendlyTimeSpanByNow(groupInfo.lastInfoTime * 1000))
            }

            findViewById<TextView>(R.id.tvAllMember).click {
                val groupInfo = groupVM.groupInfo.value!!
                startActivity<GroupMembersActivity>("groupId" to groupId, "owner" to groupInfo.owner)
            }
            findViewById<ImageView>(R.id.delete).click {
                val groupInfo = groupVM.groupInfo.value!!
                startActivity<GroupMembersActivity>("groupId" to groupId, "deleteMode" to true, "owner" to groupInfo.owner)
            }
            // Redraws the grid after each member load, because the adapter was bound once in
            // initView.
            findViewById<RecyclerView>(R.id.rvMembers).adapter?.notifyDataSetChanged()
        }
        groupVM.groupInfo.observe(this) { groupInfo ->
            setupTitleBar(groupInfo.groupName)
            findViewById<TextView>(R.id.num).text = "群成员(${groupInfo.memberCount})"
            findViewById<ShapeTextView>(R.id.tvNotify).text = if (groupInfo.notification.isNullOrEmpty()) "暂无公告" else groupInfo.notification
            // The owner gets the rename icon, the transfer and add/remove controls, and a dismiss
            // action; everyone else gets a quit action.
            if(groupInfo.owner == ImVM.myId()){
                titleView.sizeDrawable(AdaptScreenUtils.pt2Px(18f), 0, 0, R.mipmap.bianjiqunmingcheng_icon, 0)
                titleView.compoundDrawablePadding = AdaptScreenUtils.pt2Px(5f)
                titleView.click {
                    showEditPopup()
                }
                findViewById<TextView>(R.id.tvDeleteGroup).text = "解散"
                findViewById<LinearLayout>(R.id.llAddOrDel).visible()
                findViewById<ShapeTextView>(R.id.tvTransfer).visible()
                findViewById<ShapeTextView>(R.id.tvTransfer).click {
                    startActivity<GroupMembersActivity>("selectOwner" to true, "groupId" to groupId, "owner" to groupInfo.owner)
                }

                findViewById<TextView>(R.id.tvDeleteGroup).click {
                    XPopup.Builder(this)
                        .asCustom(ConfirmPopup(this,"您确定要解散群组吗？"){
                            // Only dismiss sets a loading title; quit shows the popup with
                            // whatever title it had last.
                            loadingPopupView.setTitle("正在解散")
                            groupVM.dismissGroup(groupId)
                        }).show()
                }
            }else{
                // Sizing the icon to 0 hides the rename icon, and the empty click replaces the
                // owner's rename handler if the owner changes after a transfer.
                titleView.sizeDrawable(AdaptScreenUtils.pt2Px(0f), 0, 0, R.mipmap.bianjiqunmingcheng_icon, 0)
                titleView.click {
                }
                findViewById<LinearLayout>(R.id.llAddOrDel).gone()
                findViewById<ShapeTextView>(R.id.tvTransfer).gone()
                findViewById<TextView>(R.id.tvDeleteGroup).text = "退出"
                findViewById<TextView>(R.id.tvDeleteGroup).click {
                    XPopup.Builder(this)
                        .asCustom(ConfirmPopup(this,"您确定要退出群组吗？"){
                            groupVM.quitGroup(groupId)
                        }).show()
                }
            }

            findViewById<ShapeTextView>(R.id.tvClearHistory).click {
                XPopup.Builder(this)
                    .asCustom(ConfirmPopup(this,"你确定要删除所有聊天记录吗？"){
                        msgVM.deleteAllLocalMessage()
                    }).show()

            }

            // Runs on every groupInfo emission, so a refresh also reloads the members, passing the
            // current owner along.
            groupVM.getFirstPageMembersWithOwner(groupId,groupInfo.owner)
        }
        // Both this event and a transfer event only refetch the group info; the new value then
        // flows through the observer above.
        LiveEventBus.get<String>(ImEvent.UpdateGroupInfo).observe(this){
            groupVM.getGroupInfo(groupId)
        }
        LiveEventBus.get<String>(ImEvent.TransferGroup).observe(this){
            groupVM.getGroupInfo(groupId)
        }

        // Starts the chain; without this call neither observer would ever fire.
        groupVM.getGroupInfo(groupId)
        // A successful rename posts UpdateGroupInfo, which this activity also observes, so it
        // refetches its own title.
        loadingPopupView.observeState(this, groupVM.setGroupInfoResult, onSuccess = {
            ToastUtils.showShort("设置成功")
            LiveEventBus.get<String>(ImEvent.UpdateGroupInfo).post(groupId)
        })
        loadingPopupView.observeState(this, groupVM.quitResult, onSuccess = {
            ToastUtils.showShort("退出成功")
            groupApiVM.delGroup(listOf(groupId))
            finish()
        })
        loadingPopupView.observeState(this, groupVM.dismissResult, onSuccess = {
            ToastUtils.showShort("解散成功")
            finish()
        })
        // Any request to jump to a message closes this screen.
        LiveEventBus.get<String>(ImEvent.ScrollToMessage).observe(this){
            finish()
        }
    }
    fun showEditPopup(){
        // The popup gets 8 as its length limit and is prefilled with the current group name, which
        // must be loaded or the !! throws.
        XPopup.Builder(this)
            .asCustom(EditPopup(this,"群组名称","",8, groupVM.groupInfo.value!!.groupName){
                when {
                    // Names shorter than 2 characters, such as "A", show the length toast and
                    // return false. Longer ones send the rename request and return true.
                    it.length < 2 -> {
                        ToastUtils.showShort("名称长度必须是2-8位")
                        false
                    }
                    else -> {
                        groupVM.setGroupInfo(groupId,null,it)
                        true
                    }
                }
            }).show()
    }

}
