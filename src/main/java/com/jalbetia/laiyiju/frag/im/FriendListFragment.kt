/*
 * Shows the user's friend list in one of three modes, read from the fragment arguments: check mode
 * lets rows be toggled into a selection that Finish posts on the event bus, share mode posts the
 * tapped friend as a share target, and otherwise a tap opens a one-to-one chat. initData registers
 * an observer on friendVM.friendList before requesting the list. Each non-empty emission goes to
 * setupList, either directly or, when adding to a group, after the group's current members are
 * filtered out. setupList records the bound list in shownList, which the index bar searches, and
 * selectFriends is shared between row binding, taps and the selection strip.
 */
package com.jalbetia.laiyiju.frag.im

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.base.PagerLazyFragment
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.horizontal
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.scrollTop
import com.lxj.androidktx.core.toBitmap
import com.lxj.androidktx.core.toBundle
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.core.visible
import com.lxj.androidktx.util.PinyinUtils
import com.lxj.xpopup.XPopup
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.im.ChatActivity
import com.jalbetia.laiyiju.act.im.FriendApplicationActivity
import com.jalbetia.laiyiju.act.moment.ShareToTargetInfo
import com.jalbetia.laiyiju.global.EventAction
import com.jalbetia.laiyiju.vm.im.FriendVM
import com.jalbetia.laiyiju.vm.im.GroupVM
import com.jalbetia.laiyiju.vm.im.ImVM
import com.tencent.imsdk.v2.V2TIMFriendInfo
import kotlinx.android.synthetic.main.fragment_friend_list.*

class FriendListFragment: PagerLazyFragment() {
    var shareMode: Boolean = false
    var searchHint: String = ""
    var checkMode: Boolean = false
    var addToGroup: Boolean = false
    var groupId =""
    // Toggled by row taps in check mode. The adapter checks membership here to draw each row's
    // check icon, and Finish posts the list itself.
    var selectFriends = ArrayList<V2TIMFriendInfo>()
    // Must match the list last bound to rvFriends, because index-bar positions are looked up here
    // and passed to scrollTop.
    var shownList: List<V2TIMFriendInfo> = listOf()
    val friendVM by lazy { getVM(FriendVM::class.java) }
    val groupVM by lazy { getVM(GroupVM::class.java) }
    override fun getLayoutId(): Int {
        return R.layout.fragment_friend_list
    }

    override fun initView() {
        // Missing arguments leave every mode flag false, the hint as "搜索好友" and groupId empty.
        // Note that check mode is read from the key "isCheckMode".
        shareMode = arguments?.getBoolean("shareMode")?:false
        searchHint = arguments?.getString("searchHint","搜索好友")?:"搜索好友"
        checkMode = arguments?.getBoolean("isCheckMode")?:false
        addToGroup = arguments?.getBoolean("addToGroup")?:false
        groupId = arguments?.getString("groupId","")?:""
        if(checkMode){
            llSelect.visible()
        }else{
            llSelect.gone()
        }
        elSearch.editText.hint = searchHint
        // 好友申请 (with the unread count) leads to the applications when the list only opens chats
        if (!checkMode && !shareMode) tvApply.visible()
        tvApply.click { startActivity(Intent(activity, FriendApplicationActivity::class.java)) }
        ImVM.friendApplicationInfo.observe(this) { tvApply.text = if (it.unreadCount > 0) "好友申请(${it.unreadCount})" else "好友申请" }
        elSearch.editText.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // The empty-state message is set before filtering. An empty query shows "暂无好友", and
            // any other query shows "未搜索到好友".
            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString()?:""
                if(text.isEmpty()){
                    slFriend.findViewById<TextView>(R.id.text).text = "暂无好友"
                }else{
                    slFriend.findViewById<TextView>(R.id.text).text = "未搜索到好友"
                }
                friendVM.filterFriendByName(text)
            }

        })

        btnFinish.click {
            // With nothing selected, Finish posts nothing.
            if(selectFriends.isEmpty())return@click

            LiveEventBus.get<Any>(EventAction.SelectFriends).post(selectFriends)
        }
    }
    fun initBar(){
        // Called on every non-empty list emission, so each call replaces the previous listener.
        indexBar.setOnIndexChangedListener { section ->
            // looked up in the list shown, which leaves out a group's members when adding to it
            val idx = shownList.indexOfFirst {
                // Sections are matched with the same getFirstLetter used for the row headers. For
                // example, the "#" section finds the first friend whose name does not start with a
                // letter.
                section == getFirstLetter(it.userProfile.nickName)
            }
            if(idx>=0){
                rvFriends.scrollTop(idx)
            }
        }
    }
    fun updateSelectList(){
        // The button label shows the selection count, for example "完成(2)". The horizontal avatar
        // strip is rebound in full on every toggle.
        btnFinish.text = "完成(${selectFriends.size})"
        rvSelectFriend.horizontal().bindData(selectFriends,R.layout.adapter_friend_select_avatar) { vh, item, position ->
            vh.getView<ImageView>(R.id.image).load(item.userProfile.faceUrl, R.mipmap.def_avatar, isCircle = true, isCrossFade = true)
        }
    }
    override fun initData() {
        friendVM.init(this)
        friendVM.friendList.observe(this) { list ->
            if(list.isEmpty()){
                slFriend?.showEmpty()
            }else{
                slFriend?.showContent()
                initBar()
                // Without both addToGroup and a groupId, the whole friend list is shown.
                if(!addToGroup || groupId.isEmpty()){
                    setupList(list)
                    return@observe
                }
                //添加到群聊
                loadingPopupView.observeState(this, groupVM.memberList, onSuccess = {
                    //获取群成员列表后

                    val toList = list.filterNot {
                            f -> groupVM.memberList.value!!.any { it.userID==f.userID }
                    }
                    if(toList.isEmpty()){
                        // If every friend is already in the group, the empty state is shown
                        // instead of a list.
                        slFriend?.showEmpty()
                    }else{
                        setupList(toList)
                    }
                })

                // Requested only after observeState is registered, so that the success callback
                // can see the result.
                groupVM.getAllMemberList(groupId)

            }
        }

        // Fetched after the observer is attached, so the first result reaches the observer.
        friendVM.getFriendList()

    }
    val loadingPopupView by lazy {
        // Taps outside the loading popup do not dismiss it while group members load.
        XPopup.Builder(context).dismissOnTouchOutside(false).asLoading("")
    }
    fun setupList(list: List<V2TIMFriendInfo>){
        // Assigned before binding, so the index bar searches the same rows the adapter shows.
        shownList = list
        rvFriends.vertical().bindData(list,R.layout.adapter_friends) { vh, item, position ->
            vh.getView<ImageView>(R.id.image).load(item.userProfile.faceUrl, R.mipmap.def_avatar, isCircle = true, isCrossFade = true)
            vh.getView<TextView>(R.id.nickname).text = item.userProfile.nickName
            val check = vh.getView<ImageView>(R.id.check)
            if(checkMode){
                check.visible()
                check.setImageResource( if(selectFriends.contains(item)) R.mipmap.xuanzhong_icon
                else R.mipmap.weixuanzhong_icon)
            }else{
                check.gone()
            }
            val letter = getFirstLetter(item.userProfile.nickName)
            vh.getView<TextView>(R.id.letter).text = letter
            // A letter header appears only on the first row of a run of equal initials. For
            // example, "Amy", "Alan", "Bob" shows A on row 0, none on row 1 and B on row 2, so a
            // letter repeats if rows with that initial are not adjacent.
            if(position==0){
                vh.getView<View>(R.id.letter).visible()
            }else{
                val lastLetter = getFirstLetter(list[position-1].userProfile.nickName)
                if(letter==lastLetter){
                    vh.getView<View>(R.id.letter).gone()
                }else{
                    vh.getView<View>(R.id.letter).visible()
                }
            }
            vh.itemView.click {
                if(checkMode){
                    if (selectFriends.contains(item)){
                        selectFriends.remove(item)
                    }else{
                        selectFriends.add(item)
                    }
                    // Redraws every row, so each check icon reflects the updated selectFriends.
                    rvFriends.adapter?.notifyDataSetChanged()
                    updateSelectList()
                }else if(shareMode){
                    // The posted target carries true, the friend's userID, a bitmap taken from the
                    // row's avatar view and the nickname.
                    LiveEventBus.get<Any>(EventAction.SelectShareMomentTo).post(ShareToTargetInfo(true,item.userID,vh.getView<View>(R.id.image).toBitmap(),item.userProfile.nickName))
                } else{
                    startActivity(Intent(activity, ChatActivity::class.java).apply {
                        // The chat is opened with the friend's userID as "targetId" and "isC2C"
                        // set to true.
                        putExtras(arrayOf("targetId" to item.userID, "isC2C" to true).toBundle()!!)
                    })
                }
            }
        }
    }

    fun getFirstLetter(nickname: String?): String {
        // A null nickname is treated as empty, and a null pinyin result becomes "#". For example,
        // "张三" gives "Z".
        var letter = PinyinUtils.getPinyinFirstLetter(nickname ?: "")?.toUpperCase() ?: "#"
        // Any initial that is not a letter, such as the "1" of "123", falls into the "#" section.
        letter = if(Character.isLetter(letter.toCharArray()[0])) letter else  "#"
        return letter
    }
}
