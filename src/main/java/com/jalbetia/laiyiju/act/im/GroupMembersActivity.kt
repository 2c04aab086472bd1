/*
 * Shows a group's members in a searchable, paged list with initial-letter headers and a letter
 * index bar, in one of three modes set by intent extras: plain browsing, where a tap opens a
 * one-to-one chat; delete mode, where members are multi-selected; or picking a new owner. The
 * adapter is bound once in initView to the list GroupVM.memberList holds at that moment. initData
 * observes that LiveData to switch the StateLayout between empty and content, refresh the adapter
 * and end load-more, then requests the first page. The finish button calls deleteMembers and the
 * confirm popup calls transferGroup, and both results close the screen through one shared loading
 * popup.
 */
package com.jalbetia.laiyiju.act.im

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.disable
import com.lxj.androidktx.core.enable
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.horizontal
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.scrollTop
import com.lxj.androidktx.core.toBundle
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.core.visible
import com.lxj.androidktx.util.PinyinUtils
import com.lxj.androidktx.widget.EditLayout
import com.lxj.androidktx.widget.ShapeLinearLayout
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.easyadapter.ViewHolder
import com.lxj.statelayout.StateLayout
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.BaseTitleActivity
import com.jalbetia.laiyiju.pop.ConfirmPopup
import com.jalbetia.laiyiju.view.IndexBar
import com.jalbetia.laiyiju.vm.im.GroupVM
import com.jalbetia.laiyiju.vm.im.ImEvent
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo
import java.util.Locale

class GroupMembersActivity : BaseTitleActivity() {
    val groupVM by lazy { getVM<GroupVM>() }
    /**
     * Both groupId and owner are nullable extras; owner is compared to each row's userID to lock
     * the owner's row.
     */
    val groupId by lazy { intent.getStringExtra("groupId") }
    val owner by lazy { intent.getStringExtra("owner") }
    val deleteMode by lazy { intent.getBooleanExtra("deleteMode", false) }
    val selectOwner by lazy { intent.getBooleanExtra("selectOwner", false) }
    /**
     * Members picked in delete mode. Rows are added only in the deleteMode branch of the row click
     * handler, so in the other modes this list stays empty.
     */
    var selectMembers = arrayListOf<V2TIMGroupMemberFullInfo>()

    /**
     * One loading popup serves both the delete and the transfer result; showSelectOwner retitles
     * it before a transfer, so its title is only correct for the operation that was started last.
     */
    val loadingPopupView by lazy {
        XPopup.Builder(this)
            .dismissOnTouchOutside(false)
            .asLoading("正在删除")
    }

    override fun getBodyLayout() = R.layout.activity_group_members

    override fun initView() {
        super.initView()
        setupTitleBar(if (selectOwner) "选择新群主" else "群成员")
        findViewById<ShapeLinearLayout>(R.id.llSelect).run {
            // The strip of selected avatars only matters in delete mode, so it is hidden
            // otherwise.
            if (deleteMode)visible() else gone()
        }
        val editText = findViewById<EditLayout>(R.id.elSearch).editText
        val watcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val keywork = s?.toString() ?: ""
                // Picks the empty-state message to match the case: no members at all when the
                // query is blank, no match when a query was typed.
                if (keywork.isEmpty()) {
                    findViewById<StateLayout>(R.id.stateLayout).findViewById<TextView>(R.id.text).text = "暂无成员"
                } else {
                    findViewById<StateLayout>(R.id.stateLayout).findViewById<TextView>(R.id.text).text = "未搜索到成员"
                }
                groupVM.filterMemberByName(keywork)
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        }
        editText.addTextChangedListener(watcher)
        if (deleteMode) {
            findViewById<ShapeTextView>(R.id.btnFinish).mSolid = Color.parseColor("#FF3030")
            findViewById<ShapeTextView>(R.id.btnFinish).setTextColor(Color.WHITE)
            findViewById<ShapeTextView>(R.id.btnFinish).text = "删除(0)"
        }
        // Because selectMembers only fills in delete mode, this tap does nothing in the other
        // modes.
        findViewById<ShapeTextView>(R.id.btnFinish).click {
            if (selectMembers.isEmpty()) return@click
            groupVM.deleteMembers(groupId, selectMembers.map { it.userID })
        }
        // memberList.value must already be non-null here, or the !! throws. Later changes reach
        // the screen only through notifyDataSetChanged on this same list object, since the adapter
        // is never rebound.
        findViewById<RecyclerView>(R.id.recyclerView).vertical().bindData(
            groupVM.memberList.value!!, R.layout.adapter_friends
        ) { holder: ViewHolder, t: V2TIMGroupMemberFullInfo, pos: Int ->
            if (t.userID == owner && (deleteMode || selectOwner)) {
                holder.itemView.disable()
            } else {
                holder.itemView.enable()
            }
            holder.getView<ImageView>(R.id.image).load(t.faceUrl, R.mipmap.def_avatar, isCircle = true, isCrossFade = true)
            holder.getView<TextView>(R.id.nickname).text = t.nickName
            val iv = holder.getView<ImageView>(R.id.check)
            if (deleteMode) {
                iv.visible()
                if (selectMembers.contains(t)) iv.setImageResource(R.mipmap.xuanzhong_icon)
                else iv.setImageResource(R.mipmap.weixuanzhong_icon)
            } else iv.gone()
            val letter = getFirstLetter(t.nickName)
            holder.getView<TextView>(R.id.letter).text = letter
            // The letter header is only shown on the first item of each letter group
            if (pos == 0) {
                holder.getView<TextView>(R.id.letter).visible()
            } else {
                // The previous row is read from the LiveData's current value rather than from the
                // adapter's list.
                val t2 = groupVM.memberList.value!![pos - 1]
                val letter2 = getFirstLetter(t2.nickName)
                // Example: if rows 3 and 4 both resolve to "Z", row 4 hides its header.
                if (letter.equals(letter2)) {
                    holder.getView<TextView>(R.id.letter).gone()
                } else {
                    holder.getView<TextView>(R.id.letter).visible()
                }
            }
            holder.itemView.click {
                if (deleteMode) {
                    if (!selectMembers.contains(t)) {
                        selectMembers.add(t)
                    } else {
                        selectMembers.remove(t)
                    }
                    // Rebinding every row refreshes the check icons after the selection changes.
                    findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
                    updateSelectList()
                } else if (selectOwner) {
                    showSelectOwner(t)
                } else {
                    Intent(this, ChatActivity::class.java).apply {
                        if (this !is Activity) this.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // Opens a one-to-one chat, so isC2C is always true and the member's userID
                        // is the target.
                        putExtras(arrayOf<Pair<String, Any?>>("targetId" to t.userID, "isC2C" to true).toBundle()!!)
                    }.let { startActivity(it) }
                }
            }
        }
        initBar()
        // The loading state stays until the memberList observer first fires.
        findViewById<StateLayout>(R.id.stateLayout).showLoading()
        // Pull-to-refresh is off, so only load-more fetches pages. It passes false, unlike the
        // first request in initData, which uses the default argument.
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setEnableRefresh(false)
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                groupVM.getMemberList(groupId, false)
            }
        })
    }

    fun showSelectOwner(t: V2TIMGroupMemberFullInfo) {
        XPopup.Builder(this).asCustom(
            ConfirmPopup(
                this,
                "确定选择 ${t.nickName} 为新群主，您将自动放弃群主身份。",
                onOkClick = {
                    loadingPopupView.setTitle("正在转让")
                    groupVM.transferGroup(groupId, t.userID)
                })
        ).show()
    }

    private fun initBar() {
        findViewById<IndexBar>(R.id.indexBar).setOnIndexChangedListener(object : IndexBar.OnIndexChangedListener {
            override fun onIndexChanged(letter: String) {
                // The first member whose initial matches is scrolled to the top.
                val i = groupVM.memberList.value?.indexOfFirst { letter.equals(getFirstLetter(it.nickName)) } ?: -1
                if (i >= 0) {
                    findViewById<RecyclerView>(R.id.recyclerView).scrollTop(i)
                }
            }
        })
    }

    fun updateSelectList() {
        // Example: two members selected in delete mode give "删除(2)". The horizontal avatar list is
        // rebound to selectMembers on every call.
        findViewById<ShapeTextView>(R.id.btnFinish).text = (if (deleteMode) "删除(" else "完成(") + "${selectMembers.size})"
        findViewById<RecyclerView>(R.id.rvSelectMember).horizontal().bindData(
            selectMembers, R.layout.adapter_friend_select_avatar
        ) { holder: ViewHolder, t: V2TIMGroupMemberFullInfo, position: Int ->
            holder.getView<ImageView>(R.id.image).load(t.faceUrl, R.mipmap.def_avatar, isCircle = true, isCrossFade = true)
        }
    }

    override fun initData() {
        groupVM.memberList.observe(this, Observer {
            // Every emission ends the load-more spinner. Once hasMore is false, load-more is
            // turned off for the rest of the screen's life.
            if (it.isEmpty()) findViewById<StateLayout>(R.id.stateLayout)?.showEmpty()
            else {
                findViewById<StateLayout>(R.id.stateLayout)?.showContent()
                findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
            }
            findViewById<SmartRefreshLayout>(R.id.smartRefresh).finishLoadMore()
            if (!groupVM.hasMore) {
                findViewById<SmartRefreshLayout>(R.id.smartRefresh).setNoMoreData(true)
            }
        })
        groupVM.getMemberList(groupId)
        // When the delete succeeds, a toast is shown and the screen closes. The same popup shows
        // progress for this result and for the transfer result below.
        loadingPopupView.observeState<String>(this, groupVM.deleteMembersResult, onResult = {
            ToastUtils.showShort("删除成功")
            finish()
        }, isSimple = true)
        loadingPopupView.observeState<String>(this, groupVM.transferResult, onResult = {
            ToastUtils.showShort("转让成功")
            LiveEventBus.get<String>(ImEvent.UpdateGroupInfo).post("")
            finish()
        }, isSimple = true)
    }

    // Upper-case pinyin initial of the name, or "#" when it does not start with a letter
    fun getFirstLetter(s: String?): String {
        // A null name is treated as empty. When PinyinUtils returns null, the result is "#".
        var letter = PinyinUtils.getPinyinFirstLetter(s?:"")?.uppercase(Locale.getDefault()) ?: "#"
        // Any non-letter first character also becomes "#". For example, if the initial comes back
        // as "3", the member is grouped under "#", and that is the same key IndexBar lookups
        // compare against.
        if (letter[0].isLetter().not()) {
            letter = "#"
        }
        return letter
    }
}
