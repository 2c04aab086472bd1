/*
 * Runs one chat screen for a single target, which is either a one-to-one conversation or a group
 * depending on the isC2C extra. initView builds the input area: a TabBar whose taps open a hidden
 * pager of album, emoji, gift, game and diamond fragments, plus a message RecyclerView bound to
 * MsgVM's message list. Every outgoing text, image, quote, gift, game invite, red packet or shared
 * moment goes through MsgSender with the same targetId and isC2C, and most of them arrive as
 * LiveEventBus events. initData loads the friend or group profile for the title, closes the screen
 * on delete, quit or dismiss events, handles scroll-to-message highlighting and starts MsgVM.
 * refMsg and showKeyboard are shared state between the send button, the quote banner, the pager
 * and the scroll listener.
 */
package com.jalbetia.laiyiju.act.im

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.blankj.utilcode.util.KeyboardUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.core.bindFragment
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.height
import com.lxj.androidktx.core.multiTypes
import com.lxj.androidktx.core.postDelay
import com.lxj.androidktx.core.scrollToEnd
import com.lxj.androidktx.core.scrollTop
import com.lxj.androidktx.core.toBundle
import com.lxj.androidktx.core.toJson
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.core.visible
import com.lxj.androidktx.picker.ImagePicker
import com.lxj.androidktx.widget.NoScrollViewPager
import com.lxj.androidktx.widget.ShapeEditText
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.androidktx.widget.TabBar
import com.lxj.statelayout.StateLayout
import com.jalbetia.laiyiju.App
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.BaseTitleActivity
import com.jalbetia.laiyiju.adapter.LeftChatItem
import com.jalbetia.laiyiju.adapter.RightChatItem
import com.jalbetia.laiyiju.frag.im.AlbumFragment
import com.jalbetia.laiyiju.frag.im.EmojiFragment
import com.jalbetia.laiyiju.frag.im.ImDiamondFragment
import com.jalbetia.laiyiju.frag.im.ImGameFragment
import com.jalbetia.laiyiju.frag.im.ImGiftFragment
import com.jalbetia.laiyiju.global.EventAction
import com.jalbetia.laiyiju.global.Util
import com.jalbetia.laiyiju.vm.AppVM
import com.jalbetia.laiyiju.vm.Gift
import com.jalbetia.laiyiju.vm.GiftVM
import com.jalbetia.laiyiju.vm.SystemVM
import com.jalbetia.laiyiju.vm.UserVM
import com.jalbetia.laiyiju.vm.custommsg.GameInviteData
import com.jalbetia.laiyiju.vm.custommsg.ImDiamondData
import com.jalbetia.laiyiju.vm.custommsg.ImGiftData
import com.jalbetia.laiyiju.vm.custommsg.ImMomentData
import com.jalbetia.laiyiju.vm.custommsg.RefMessageData
import com.jalbetia.laiyiju.vm.im.CustomMessage
import com.jalbetia.laiyiju.vm.im.FriendVM
import com.jalbetia.laiyiju.vm.im.GroupVM
import com.jalbetia.laiyiju.vm.im.ImEvent
import com.jalbetia.laiyiju.vm.im.MsgSender
import com.jalbetia.laiyiju.vm.im.MsgVM
import com.jalbetia.laiyiju.vm.im.bean.MessageWrapper
import com.jalbetia.laiyiju.vm.im.getDisplayName
import com.jalbetia.laiyiju.vm.im.getDisplayType
import com.jalbetia.laiyiju.vm.im.getImageUrl
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import java.nio.charset.Charset

class ChatActivity : BaseTitleActivity() {
    /**
     * Tab index i opens pager page i, except index 1, which launches the camera, so pager page 1
     * (EmojiFragment) is reached through ivEmoji. initView may replace this list with two or four
     * tabs before it is given to the TabBar.
     */
    var tabs = listOf<TabBar.Tab>(
        TabBar.Tab(null, R.mipmap.xiangce_wdx_icon, R.mipmap.xiangce_icon, 1, null),
        TabBar.Tab(null, R.mipmap.xiangji_icon, R.mipmap.xiangji_icon, 1, null),
        TabBar.Tab(null, R.mipmap.liwu_wdj_icon, R.mipmap.liwu_icon, 1, null),
        TabBar.Tab(null, R.mipmap.youxi_wdj_icon, R.mipmap.youxi_icon, 1, null),
        TabBar.Tab(null, R.mipmap.dashang_wdj_icon, R.mipmap.dashang_icon, 1, null)
    )
    override fun getBodyLayout() = R.layout.activity_chat

    /**
     * Read lazily from the extras set by start. It is compared with "administrator" and passed to
     * every send and lookup.
     */
    val targetId by lazy { intent.getStringExtra("targetId") }
    val isC2C by lazy { intent.getBooleanExtra("isC2C", false) }
    val momentData by lazy { intent.getSerializableExtra("momentData") as? ImMomentData }
    val friendVM by lazy { getVM(FriendVM::class.java) }
    val groupVM by lazy { getVM(GroupVM::class.java) }
    val userVM by lazy { getVM(UserVM::class.java) }
    val msgVM by lazy { getVM(MsgVM::class.java) }
    val giftVM by lazy { getVM(GiftVM::class.java) }
    /**
     * The last RecyclerView scroll state. onScrolled reads it to tell a finger drag apart from a
     * fling.
     */
    var scrollState = 0
    /**
     * The message being quoted. It is non-null while the llRefMsg banner is shown: SetRefMsg sets
     * it, and clearRefMsg resets it.
     */
    var refMsg: MessageWrapper? = null
    /**
     * Set by the soft-input listener. showPager and the scroll listener read it.
     */
    var showKeyboard = false

    override fun initView() {
        super.initView()
        KeyboardUtils.fixAndroidBug5497(this)
        // 控制tab图标
        if(SystemVM.checkOnline.value==false){
            // A checkOnline value of false leaves only the album and camera tabs, which match the
            // two-fragment pager built below. A null value keeps the full list.
            tabs = listOf(
                TabBar.Tab(null, R.mipmap.xiangce_wdx_icon, R.mipmap.xiangce_icon, 1, null),
                TabBar.Tab(null, R.mipmap.xiangji_icon, R.mipmap.xiangji_icon, 1, null))
        }else{
            // Group chats drop the gift tab. The resulting album, camera, game and diamond tabs
            // line up with the group pager list: album, emoji, game, diamond.
            if(!isC2C){
                tabs = listOf(
                    TabBar.Tab(null, R.mipmap.xiangce_wdx_icon, R.mipmap.xiangce_icon, 1, null),
                    TabBar.Tab(null, R.mipmap.xiangji_icon, R.mipmap.xiangji_icon, 1, null),
                    TabBar.Tab(null, R.mipmap.youxi_wdj_icon, R.mipmap.youxi_icon, 1, null),
                    TabBar.Tab(null, R.mipmap.dashang_wdj_icon, R.mipmap.dashang_icon, 1, null))
            }
        }
        setupTitleBar("加载中")
        // The administrator conversation hides the input row, tabs and pager, so no pager
        // fragments or tab listener are set up for it.
        if(targetId=="administrator"){
            findViewById<RelativeLayout>(R.id.llInput).gone()
            findViewById<TabBar>(R.id.tabbar).gone()
            findViewById<NoScrollViewPager>(R.id.tabPager).gone()
        }else{
            if(SystemVM.checkOnline.value==false){
                findViewById<NoScrollViewPager>(R.id.tabPager).bindFragment(
                    supportFragmentManager, listOf(
                        AlbumFragment(),
                        EmojiFragment()
                    )
                )
            }else{
                findViewById<NoScrollViewPager>(R.id.tabPager).bindFragment(
                    supportFragmentManager, if(isC2C){
                        // The gift fragment receives the target under "targetUid". The diamond
                        // fragment receives it under "targetId", together with isC2C.
                        listOf(AlbumFragment(), EmojiFragment(),
                            ImGiftFragment().apply { arguments= Bundle().apply { putString("targetUid", targetId) } },
                            ImGameFragment(), ImDiamondFragment().apply {
                                arguments= Bundle().apply { putString("targetId", targetId); putBoolean("isC2C",isC2C) }
                            })
                    }  else{
                        listOf(AlbumFragment(), EmojiFragment(), ImGameFragment(), ImDiamondFragment().apply {
                            arguments=Bundle().apply { putString("targetId", targetId); putBoolean("isC2C",isC2C) }
                        })
                    }
                )
            }
            // A limit of 5 covers the longest list, so switching tabs never recreates a fragment.
            findViewById<NoScrollViewPager>(R.id.tabPager).offscreenPageLimit=5
            // The pager starts hidden and is sized to the stored keyboard height, so it takes the
            // keyboard's place when shown.
            findViewById<NoScrollViewPager>(R.id.tabPager).gone()
            findViewById<NoScrollViewPager>(R.id.tabPager).height(Util.getKeyboardHeight())
            // Request code 2 is matched in onActivityResult. The lambda returns it != 1, so the
            // camera tab answers false to the TabBar and every other tab answers true.
            findViewById<TabBar>(R.id.tabbar).setTabs(tabs, false) {
                if (it == 1) {
                    ImagePicker.startCamera(this, 2)
                }else{
                    showPager(it)
                    findViewById<RecyclerView>(R.id.rvChat).scrollToEnd()
                }
                it != 1
            }
        }
        (findViewById<RecyclerView>(R.id.rvChat).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        // The adapter and both item delegates get the same list instance held in
        // msgVM.messageList. The !! means MsgVM must already hold a value when this runs.
        findViewById<RecyclerView>(R.id.rvChat).vertical()
            .multiTypes(
                msgVM.messageList.value!!.list, listOf(
                    LeftChatItem(msgVM.messageList.value!!.list, msgVM, giftVM),
                    RightChatItem(msgVM.messageList.value!!.list, msgVM, giftVM)
                )
            )
        // it is the keyboard height. Opening the keyboard jumps to the newest message and hides
        // the pager so the two never stack.
        KeyboardUtils.registerSoftInputChangedListener(this) {
            showKeyboard = it > 0
            if (it > 0) {
                findViewById<RecyclerView>(R.id.rvChat).scrollToEnd()
                if (findViewById<NoScrollViewPager>(R.id.tabPager).isVisible)
                    findViewById<NoScrollViewPager>(R.id.tabPager).gone()
            }
        }
        findViewById<ImageView>(R.id.ivEmoji).click {
            showPager(1)
        }
        findViewById<ImageView>(R.id.ivDelRef).click {
            clearRefMsg()
        }
        // An emoji picked in EmojiFragment is inserted into etContent through Util.processEmoji.
        LiveEventBus.get<String>(EmojiFragment.InputEmoji).observe(this, Observer {
            Util.processEmoji(findViewById<ShapeEditText>(R.id.etContent), it)
        })
        findViewById<RecyclerView>(R.id.rvChat).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    scrollState = newState
                }
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Hides the keyboard when the user's finger pulls the list toward older
                    // messages by more than 5 px in one callback. Flings and code-driven scrolls
                    // don't count, because scrollState must be DRAGGING.
                    if (scrollState == RecyclerView.SCROLL_STATE_DRAGGING && dy < -5 && showKeyboard) {
                        KeyboardUtils.hideSoftInput(this@ChatActivity)
                    }
                }
            })
        // Each picked path is sent as its own image message. An empty list sends nothing.
        LiveEventBus.get<ArrayList<String>>(EventAction.IMSelectImage).observe(this, Observer {
            if (it.isEmpty()) return@Observer
            it.forEach {
                MsgSender.sendImageMsg(it, targetId, isC2C, buildPushTitle())
            }
        })
        findViewById<ShapeTextView>(R.id.btnSend).click {
            val text = findViewById<ShapeEditText>(R.id.etContent).text.toString().trim()
            if (text.isEmpty()) return@click
            // With a quote pending, the text goes as a refMessage custom message. It carries
            // "nickname: display type" of the quoted message, its image URL and the new text, and
            // links to it by msgId. The banner is cleared later by the UpdateMsg observer, not
            // here.
            if (refMsg != null) {
                MsgSender.sendCustomMsg(
                    CustomMessage(
                        CustomMessage.refMessage, RefMessageData(
                            "${refMsg!!.timMessage.nickName}: ${refMsg!!.timMessage.getDisplayType()}",
                            refMsg!!.timMessage.getImageUrl(),
                            text
                        ).toJson(), linkMsgId = refMsg!!.msgId
                    ), targetId, isC2C, buildPushTitle()
                )
            } else {
                MsgSender.sendTextMsg(text, targetId, isC2C, buildPushTitle())
            }
            // The input is emptied right after the hand-off to MsgSender, without waiting for any
            // send result.
            findViewById<ShapeEditText>(R.id.etContent).setText("")
        }
        LiveEventBus.get<GameInviteData>(EventAction.SendGameRoom).observe(this, Observer {
            MsgSender.sendCustomMsg(it.toCustomMessage(), targetId, isC2C, "${AppVM.userData.value?.getDisplayName()}发来一条游戏邀请")
        })
        // Every Gift field is turned into a string. A null nDisPrice becomes "0".
        LiveEventBus.get<Gift>(EventAction.SendGift).observe(this, Observer {
            MsgSender.sendCustomMsg(
                CustomMessage(CustomMessage.sendGift, ImGiftData(
                    "${it.id}", "${it.sUrls}",
                    "${it.nDisPrice ?: 0}", "${it.sName}", "${it.claimId}"
                ).toJson()), targetId, isC2C, "${AppVM.userData.value?.getDisplayName()}送来一个礼物")
        })
        // The received ImDiamondData is serialized unchanged into a sendRedPkg message.
        LiveEventBus.get<ImDiamondData>(EventAction.SendDiamond).observe(this, Observer {
            MsgSender.sendCustomMsg(
                CustomMessage(CustomMessage.sendRedPkg, it.toJson()), targetId, isC2C, "${AppVM.userData.value?.getDisplayName()}送来一个红包")
        })
        // Any UpdateMsg event drops the pending quote and hides its banner.
        LiveEventBus.get<Any>(ImEvent.UpdateMsg).observe(this, Observer {
            clearRefMsg()
        })
    }
    /**
     * If the keyboard is open, it is hidden first and the pager is shown 100 ms later, so the two
     * don't overlap. Otherwise the pager shows at once. For example, ivEmoji calls showPager(1) to
     * open EmojiFragment.
     */
    fun showPager(index: Int) {
        if (showKeyboard) {
            KeyboardUtils.hideSoftInput(this)
            postDelay(100) {
                findViewById<NoScrollViewPager>(R.id.tabPager).visible()
                findViewById<NoScrollViewPager>(R.id.tabPager).currentItem = index
            }
        } else {
            findViewById<NoScrollViewPager>(R.id.tabPager).visible()
            findViewById<NoScrollViewPager>(R.id.tabPager).currentItem = index
        }
    }
    /**
     * The push title is built from the current user's display name. A null userData puts the text
     * "null" into the title.
     */
    fun buildPushTitle() = "${AppVM.userData.value?.getDisplayName()}发来一条消息"

    /**
     * A first back press only closes an open pager. The next one leaves the screen.
     */
    override fun onBackPressed() {
        if(findViewById<NoScrollViewPager>(R.id.tabPager).isVisible){
            findViewById<NoScrollViewPager>(R.id.tabPager).gone()
            KeyboardUtils.hideSoftInput(this)
        }else{
            super.onBackPressed()
        }
    }

    /**
     * Needs friendInfo to be loaded already because of the !!. The "member" custom profile entry
     * is raw bytes and is decoded as UTF-8 before it is put into the extras.
     */
    override fun onRightClick() {
        super.onRightClick()
        if (isC2C) {
            val friendInfo = friendVM.friendInfo.value!!.friendInfo
            val member = friendInfo.userProfile.customInfo["member"]
            val memberStr = if (member != null) String(member, Charset.forName("UTF-8")) else null
            startActivity(Intent(this, FriendDetailActivity::class.java).apply {
                if (this !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtras(
                    arrayOf(
                        "friendId" to targetId,
                        "name" to friendInfo.userProfile.nickName,
                        "avatar" to friendInfo.userProfile.faceUrl,
                        "member" to memberStr
                    ).toBundle()!!
                )
            })
        } else {
            // Group chats open the group detail screen, passing only the group id.
            startActivity(Intent(this, GroupDetailActivity::class.java).apply {
                if (this !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtras(arrayOf("groupId" to targetId).toBundle()!!)
            })

        }
    }

    override fun initData() {
        friendVM.friendInfo.observe(this, Observer {
            val profile = it.friendInfo.userProfile
            // When relation is 0, the title comes from a separate userVM lookup of targetId
            // instead of the friend profile, and that title has no right-hand icon. A new
            // userResult observer is added on every such emission.
            if (it.relation == 0) {
                userVM.userResult.observe(this, Observer {
                    setupTitleBar(it.getDisplayName()!!)
                })
                userVM.getUser(targetId)
            }else{
                // The administrator gets a plain title. Everyone else gets the gengduo icon on the
                // right, which leads to onRightClick.
                if (profile.userID == "administrator") {
                    setupTitleBar(profile.getDisplayName())
                } else {
                    setupTitleBar(profile.getDisplayName(), 0, 0, null, R.mipmap.gengduo_icon, false, false, true)
                }
            }
        })
        // Every group info load, including reloads after UpdateGroupInfo, resets the title to the
        // group name.
        groupVM.groupInfo.observe(this, Observer {
            setupTitleBar(it.groupName, 0, 0, null, R.mipmap.gengduo_icon, false, false, true)
        })
        if (isC2C) {
            friendVM.getFriendInfo(targetId)
            // The DeleteFriend payload is cast to a list of ids. The screen closes if that list
            // contains this target.
            LiveEventBus.get<Any>(ImEvent.DeleteFriend).observe(this, Observer {
                it as List<String>
                if (it.contains(targetId)) {
                    finish()
                }
            })
        } else {
            groupVM.getGroupInfo(targetId)
            LiveEventBus.get<Any>(ImEvent.UpdateGroupInfo).observe(this, Observer {
                groupVM.getGroupInfo(targetId)
            })
            LiveEventBus.get<Any>(ImEvent.QuitGroup).observe(this, Observer {
                if (it == targetId) {
                    finish()
                }
            })
            LiveEventBus.get<Any>(ImEvent.DismissGroup).observe(this, Observer { if (it == targetId) finish() })
        }
        // The ScrollInfo is stored in the companion's highlightInfo, its item is redrawn, and the
        // list scrolls there after 150 ms. After 5000 ms highlightInfo is cleared and the same
        // position is redrawn. A negative position skips the redraw and scroll but still schedules
        // the reset.
        LiveEventBus.get<Any>(ImEvent.ScrollToMessage).observe(this, Observer {
            it as ScrollInfo
            highlightInfo=it
            if(it.position>=0){
                //高亮
                findViewById<RecyclerView>(R.id.rvChat).adapter?.notifyItemChanged(it.position)
                //滚动
                findViewById<RecyclerView>(R.id.rvChat)?.postDelayed({
                    findViewById<RecyclerView>(R.id.rvChat)?.scrollTop(it.position)
                }, 150)
            }
            //取消高亮
            postDelay(5000){
                highlightInfo=null
                findViewById<RecyclerView>(R.id.rvChat).adapter?.notifyItemChanged(it.position)
            }
        })

        // MsgVM receives the refresh layout, list and state layout so it can drive loading itself.
        // The trailing block sends the moment passed to start, 100 ms after MsgVM calls it.
        msgVM.init(this, targetId, isC2C,true,
            false,
            findViewById<SmartRefreshLayout>(R.id.refreshChat),
            findViewById<RecyclerView>(R.id.rvChat),
            findViewById<StateLayout>(R.id.stateLayout)) {
            if (momentData != null) {
                postDelay(100) {
                    MsgSender.sendCustomMsg(
                        CustomMessage(
                            CustomMessage.shareTimeline,
                            momentData!!.toJson()
                        ), targetId, isC2C, "${AppVM.userData.value?.getDisplayName()}分享了一条动态"
                    )
                }
            }
        }
        // Stores the quoted message and shows the banner with the same "nickname: display type"
        // summary that the send button puts into the quote.
        LiveEventBus.get<Any>(EventAction.SetRefMsg).observe(this, Observer {
            refMsg = it as MessageWrapper
            findViewById<FrameLayout>(R.id.llRefMsg).visible()
            findViewById<ShapeTextView>(R.id.tvRefText).text = "${refMsg?.timMessage?.nickName}: ${refMsg?.timMessage?.getDisplayType()}"
        })
    }

    companion object {
        /**
         * Companion state, so a highlight set here is shared by every ChatActivity instance until
         * the 5000 ms reset.
         */
        var highlightInfo : ScrollInfo? = null
        /**
         * Starts the screen from the application context. The extra keys match the lazy reads of
         * targetId, isC2C and momentData.
         */
        fun start(targetId: String, isC2C: Boolean, momentData: ImMomentData? = null) {
            App.context.startActivity(Intent(App.context, ChatActivity::class.java).apply {
                if (this !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtras(
                    arrayOf(
                        "targetId" to targetId,
                        "isC2C" to isC2C,
                        "momentData" to momentData
                    ).toBundle()!!
                )
            })
        }
    }

    /**
     * Request code 2 is the one passed to ImagePicker.startCamera in the tab listener.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // the camera tab's photo is sent like an album image
        if (requestCode == 2) ImagePicker.fetchResult(data).forEach { MsgSender.sendImageMsg(it, targetId, isC2C, buildPushTitle()) }
    }

    /**
     * Clearing refMsg makes the next send a plain text message again.
     */
    fun clearRefMsg() {
        refMsg = null
        findViewById<FrameLayout>(R.id.llRefMsg).gone()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the soft-input listener that was registered in initView.
        KeyboardUtils.unregisterSoftInputChangedListener(window)
    }
}
