/*
 * Shows one game room: a three-column seat grid, a chat list with emoji input, and buttons to
 * ready up, start, invite and leave. After the first room-detail request in initData, each
 * successful load rebuilds the shared peoples list, syncs this user's ready state and schedules
 * the next request a second later, so the screen keeps polling while the lifecycle handler runs.
 * Socket events patch peoples between polls. The ready and unready results are kept opposite, so
 * the start button image follows whichever succeeded last. When the room reports status "2", or
 * the owner's start succeeds, the game opens once as a full-screen H5 page.
 */
package com.jalbetia.laiyiju.act.game

import android.content.Intent
import android.graphics.Color
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.base.AdaptActivity
import com.lxj.androidktx.core.animateHeight
import com.lxj.androidktx.core.appendSizeSpan
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.colorSpan
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.height
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.longClick
import com.lxj.androidktx.core.margin
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.post
import com.lxj.androidktx.core.replace
import com.lxj.androidktx.core.toBundle
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.visible
import com.lxj.androidktx.livedata.LifecycleHandler
import com.lxj.androidktx.widget.ShapeEditText
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.statelayout.StateLayout
import com.lxj.xpopup.XPopup
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.frag.im.EmojiFragment
import com.jalbetia.laiyiju.global.EventAction
import com.jalbetia.laiyiju.global.Util
import com.jalbetia.laiyiju.pop.ConfirmPopup
import com.jalbetia.laiyiju.pop.CustomAttachPopup
import com.jalbetia.laiyiju.pop.GameInvitePopup
import com.jalbetia.laiyiju.act.moment.PersonalCenterActivity
import com.jalbetia.laiyiju.vm.AppVM
import com.jalbetia.laiyiju.vm.FloatWindowData
import com.jalbetia.laiyiju.vm.FloatWindowVM
import com.jalbetia.laiyiju.vm.GameRoomVM
import com.jalbetia.laiyiju.vm.GameVM
import com.jalbetia.laiyiju.vm.SimpleUserInfo
import com.jalbetia.laiyiju.vm.SocketBean
import com.jalbetia.laiyiju.vm.SystemVM
import com.jalbetia.laiyiju.vm.User
import com.jalbetia.laiyiju.vm.im.MsgSender
import com.jalbetia.laiyiju.vm.im.MsgVM

class GameRoomDetailActivity:AdaptActivity() {
    override fun isLightMode(): Boolean  = false
    override fun getLayoutId(): Int  = R.layout.activity_game_room_detail

    /**
     * Read from the launching intent; null if the extra is absent, and passed as is to every room
     * request.
     */
    val roomId by lazy { intent.getStringExtra("roomId") }

    val gameRoomVM by lazy { getVM(GameRoomVM::class.java) }
    val gameVM by lazy { getVM(GameVM::class.java) }
    val msgVM by lazy { getVM(MsgVM::class.java) }
    /**
     * llBody's height after its first layout; it stays 0 until then, and the keyboard handler
     * resizes nothing while it is 0.
     */
    var fullHeight = 0

    /**
     * Wraps llContainer so the first room-detail load shows a loading state only once; retry sends
     * the same request again.
     */
    val stateLayout by lazy {
        StateLayout(this).config(
            showLoadingOnce = true,
            retry = {
                gameRoomVM.getRoomDetail(roomId)
            }
        )
            .wrap(findViewById<LinearLayout>(R.id.llContainer))
    }

    override fun initView() {
        findViewById<ImageView>(R.id.ivBack).click {
            processBack()
        }
        // Each of these touch listeners returns false, so the touch is not consumed: lists still
        // scroll and children still get clicks while the emoji panel collapses.
        findViewById<LinearLayout>(R.id.llContainer).setOnTouchListener { v, event ->
            hideEmojiPanel()
            false
        }
        findViewById<RecyclerView>(R.id.rvPerson).setOnTouchListener { v, event ->
            hideEmojiPanel()
            false
        }
        findViewById<RecyclerView>(R.id.rvMsgs).setOnTouchListener { v, event ->
            hideEmojiPanel()
            false
        }

        // Runs on every layout pass, so the emoji panel's bottom margin keeps matching rl's
        // current measured height and the panel sits directly above it.
        findViewById<RelativeLayout>(R.id.rl).apply {
            viewTreeObserver.addOnGlobalLayoutListener {
                this@GameRoomDetailActivity.findViewById<FrameLayout>(R.id.flEmoji).margin(bottomMargin = this@GameRoomDetailActivity.findViewById<RelativeLayout>(R.id.rl).measuredHeight)

            }
        }
        findViewById<RecyclerView>(R.id.rvPerson).apply {
            // The binder reads gameRoomDetail with !!, so rows can only bind after a detail has
            // loaded; the detail handler is what first fills peoples and notifies the adapter.
            vertical(3)
                .bindData(peoples, R.layout.adapter_game_room_person) { holder, t, p ->
                    val gameRoom = gameRoomVM.gameRoomDetail.value!!
                    if (gameRoom.nOwner!!.uid == t.uid) {
                        holder.getView<ImageView>(R.id.ivOwner).visible()
                    } else {
                        holder.getView<ImageView>(R.id.ivOwner).gone()
                    }
                    // A uid of 0 marks an empty seat: no avatar, no status icon, the placeholder
                    // image, and a long-click that is consumed without a menu. A null uid takes
                    // the other branch.
                    if (t.uid != null && t.uid == 0) {
                        holder.getView<ImageView>(R.id.ivAvatar).setImageResource(0)
                        holder.getView<ImageView>(R.id.ivStatus).gone()
                        holder.getView<ImageView>(R.id.ivPlaceHolder).visible()
                        holder.itemView.longClick { return@longClick true }

                    } else {
                        holder.getView<ImageView>(R.id.ivAvatar).load(t.headImg, R.mipmap.def_avatar, isCircle = true)
                        (holder.getView<ImageView>(R.id.ivStatus)).apply {
                            visible()
                            // Status "ready" picks zhunbei_icon; any other value, null included,
                            // picks weizhunbei_icon.
                            setImageResource(
                                if (t.status == "ready")
                                    R.mipmap.zhunbei_icon
                                else
                                    R.mipmap.weizhunbei_icon
                            )
                        }
                        holder.getView<ImageView>(R.id.ivPlaceHolder).gone()
                        val builder = XPopup.Builder(this@GameRoomDetailActivity).watchView(holder.itemView)
                        holder.itemView.longClick {
                            // Detail and user are read again when the long-click happens, not at
                            // bind time, so ownership reflects the latest poll.
                            val gameRoom = gameRoomVM.gameRoomDetail.value?:return@longClick true
                            // Kicking is offered only when the current user owns the room and the
                            // pressed seat belongs to someone else; the owner pressing their own
                            // seat gets only the first option.
                            val canKickout = (AppVM.userData.value as User).id== gameRoom.nOwner!!.uid
                                    && (AppVM.userData.value as User).id!= t.uid
                            builder.asCustom(
                                CustomAttachPopup(
                                    this@GameRoomDetailActivity,
                                    if(canKickout)
                                        arrayListOf("查看详情", "踢出房间")
                                    else
                                    arrayListOf("查看详情")
                                ) { position ->
                                        when (position) {
                                            // Positions follow the list order above; position 1
                                            // exists only in the owner's two-item menu.
                                            0 -> {
                                                val bundle =
                                                    arrayOf(
                                                        "uid" to t.uid.toString()
                                                    ).toBundle()
                                                val intent =
                                                    Intent(
                                                        this@GameRoomDetailActivity,
                                                        PersonalCenterActivity::class.java
                                                    )
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                intent.putExtras(bundle!!)
                                                startActivity(intent)
                                            }
                                            1 ->{
                                                // Asks for confirmation first. The kick result's
                                                // success action is empty, so the seat disappears
                                                // only through the next poll or a socket event.
                                                XPopup.Builder(this@GameRoomDetailActivity).asCustom(
                                                    ConfirmPopup(
                                                        this@GameRoomDetailActivity,
                                                        "确定要踢出房间吗？",
                                                        onOkClick = {
                                                            loadingPopupView.setTitle("正在踢人")
                                                            gameRoomVM.kickOutRoom(roomId, t.uid.toString())
                                                        }
                                                    )
                                                ).show()
                                            }
                                        }
                                    }
                            ).show()
                            return@longClick true
                        }
                    }

                }
        }

        // Measured after the first layout pass, before any keyboard has opened.
        findViewById<LinearLayout>(R.id.llBody).post {
            fullHeight = findViewById<LinearLayout>(R.id.llBody).measuredHeight
        }
        // Pins llBody to its full height and slides llContainer up by the keyboard height instead
        // of letting the layout shrink. For example, a 700 px keyboard gives translationY -700,
        // and a height of 0 when it closes puts it back at 0.
        KeyboardUtils.registerSoftInputChangedListener(this) {
            if(fullHeight>0){
                findViewById<LinearLayout>(R.id.llBody).height(fullHeight)
                findViewById<LinearLayout>(R.id.llContainer).translationY = -it.toFloat()
            }

        }
        // The adapter is bound to the list object that messageList holds at this moment, read with
        // !!; msgVM.init later receives the same RecyclerView.
        findViewById<RecyclerView>(R.id.rvMsgs).vertical()
            .bindData(msgVM.messageList.value!!.list, R.layout.adapter_game_room_msg) { holder, t, p ->
                holder.getView<TextView>(R.id.text).apply {
                    val content = "${t.timMessage.nickName.toString()}: ${t.text}"
                    Util.parseEmoji(this, content)
                    // Colours from index 0 up to the nickname's length, so the sender prefix turns
                    // grey and the message text keeps its own colour.
                    colorSpan(range = 0..t.timMessage.nickName.toString().length, color = Color.parseColor("#999999"))
                }
            }
    }
    /**
     * Called from the room-detail success handler, so these handlers are set again on every
     * successful poll.
     */
    fun initClick() {
        findViewById<ImageView>(R.id.btnStart).click {
            val detail = gameRoomVM.gameRoomDetail.value!!
            // On the owner's path, start needs the game detail to be loaded and every entry in
            // detail.person to be "ready". A null person list gives null == true, which is false,
            // so the toast shows.
            if (detail.nOwner?.uid == AppVM.userData.value?.id) {
                // 房主开始游戏
                val gameDetail = gameVM.gameDetail.value
                if (detail.person?.all { it.status == "ready" } == true && gameDetail != null) {
                    loadingPopupView.setTitle("正在开始")
                    gameRoomVM.startGame(roomId)
                    return@click
                }
                ToastUtils.showShort("有人未准备")
            } else {
                // Non-owners toggle: readyResult true means this user is currently ready, so the
                // tap unreadies; false or null sends ready.
                if (gameRoomVM.readyResult.value == true) {
                    loadingPopupView.setTitle("取消准备")
                    gameRoomVM.unready(roomId)
                } else {
                    loadingPopupView.setTitle("准备游戏")
                    gameRoomVM.ready(roomId)
                }
            }
        }
        findViewById<ImageView>(R.id.btnInvite).click {
            // Both details must already be loaded; otherwise the tap does nothing.
            val gameDetail = gameVM.gameDetail.value?:return@click
            val gameRoomDetail = gameRoomVM.gameRoomDetail.value?:return@click
            XPopup.Builder(this).asCustom(GameInvitePopup(this,gameDetail,gameRoomDetail)).show()
        }
        findViewById<ShapeTextView>(R.id.btnSend).click {
            // Trimmed, so whitespace-only input sends nothing and leaves the field unchanged.
            val content = findViewById<ShapeEditText>(R.id.etContent).text.toString().trim()
            val gameRoom = gameRoomVM.gameRoomDetail.value?:return@click
            if(content.isNotEmpty()){
                MsgSender.sendTextMsg(content,gameRoom.chatGroupId!!,false,buildPushTitle())
                findViewById<ShapeEditText>(R.id.etContent).setText("")
                hideEmojiPanel()
            }
        }
    }
    fun  buildPushTitle():String{
        return "${AppVM.userData.value?.getDisplayName()}发来一条消息"
    }

    /**
     * One loading dialog is shared by kick, exit, start, ready and unready. Callers set its title
     * just before each request, and touches outside cannot dismiss it.
     */
    val loadingPopupView by lazy {
        XPopup.Builder(this)
            .dismissOnTouchOutside(false)
            .asLoading("")
    }
    /**
     * Seat list shared by the grid adapter, the detail handler, the ready and unready handlers and
     * socket events; each changes it in place and then notifies the adapter.
     */
    var peoples = arrayListOf<SimpleUserInfo>()
    /**
     * Set once the H5 game has been opened, so neither the poll branch nor the start result opens
     * it a second time.
     */
    var hasEnterGame = false
    override fun initData() {
        //房间
        stateLayout.observeState(
            this,
            gameRoomVM.gameRoomDetail,
            onSuccess = {
                val detail = gameRoomVM.gameRoomDetail.value?:return@observeState
                initClick()
                if(gameVM.gameDetail.value==null){
                    // Requested only while no game detail is loaded; both the start button and the
                    // game launch wait for it.
                    gameVM.getGameDetail(detail.nGame!!)
                }
                findViewById<TextView>(R.id.tvRoomName).apply {
                    text = "${detail.sName}\n"
                    appendSizeSpan("公开权限：所有人", 0.8f)
                }
                findViewById<ShapeTextView>(R.id.tvGameName).apply {
                    text = "${detail.sGameName}\n"
                    appendSizeSpan(
                        "${SystemVM.modeList.value?.firstOrNull { it.id == detail.nGameMode }?.sName.toString()
                            .let { if (!it.contains("模式")) "${it}模式" else it }}",
                        0.58f
                    )
                }
                peoples.clear()
                peoples.addAll(detail.person?:arrayListOf())
                if(peoples.size>1){
                    // sortBy is stable, so the owner (key 0) moves to the front and the other
                    // players keep their server order.
                    peoples.sortBy { if (it.uid == detail.nOwner?.uid) 0 else 1 }
                }

                if((peoples?.size?:0)<6){
                    // Pads the list to six seats: with 2 players, 4 empty SimpleUserInfo entries
                    // are appended. Six or more players get no padding.
                    repeat(6-peoples.size){
                        peoples.add(SimpleUserInfo())
                    }
                }
                findViewById<RecyclerView>(R.id.rvPerson).adapter?.notifyDataSetChanged()
                if (detail.nOwner?.uid != AppVM.userData.value?.id) {
                    // Non-owners get zhunbeiyouxi_anniu here; the ready observer may swap it for
                    // quxiaozhunbei_anniu right after.
                    findViewById<ImageView>(R.id.btnStart).setImageResource(R.mipmap.zhunbeiyouxi_anniu)
                } else {
                    findViewById<ImageView>(R.id.btnStart).setImageResource(R.mipmap.kaishiyouxi_anniu)
                }
                if (detail.person.isNullOrEmpty()) {
                    // A missing or empty player list closes the screen; by this point the grid has
                    // already been refreshed.
                    finish()
                    return@observeState
                }
                val me = detail.person?.firstOrNull { it.uid == AppVM.userData.value?.id }
                if (me != null) {
                    // This user's server status is pushed into the matching result. That drives
                    // the ready or unready observer below, which sets the button image and the
                    // local seat status.
                    if (me.status == "ready") {
                        gameRoomVM.readyResult.postValueAndSuccess(true)
                    } else if (me.status == "wait") {
                        gameRoomVM.unreadyResult.postValueAndSuccess(true)
                    }
                }
                // The game opens once its detail has loaded; until then the next poll tries again.
                if(detail.nStatus =="2" && !hasEnterGame && gameVM.gameDetail.value != null){
                    // Set before launching, so later polls skip this branch even while the status
                    // stays "2".
                    hasEnterGame = true
                    val gameDetail = gameVM.gameDetail.value!!
                    val gameUrl = gameDetail.sh5Url!!
                    // Parameters are joined with '&', so sh5Url must already carry a query string.
                    // For example, room 12 in game 5 appends
                    // "&nRoom=12&nGame=5&nGround=…&userId=…".
                    val url = "$gameUrl&nRoom=${roomId}&nGame=${detail.nGame}&nGround=${detail.nGround}&userId=${AppVM.userData.value?.id}"
                    Util.startH5(
                        url,
                        hideTitleBar = true,
                        fullscreen = true,
                    )
                    FloatWindowVM.dismiss()
                }
                handler.postDelayed({
                    // Each success schedules one more request a second later, which gives a
                    // one-second poll; stopRefresh cancels what is pending.
                    gameRoomVM.getRoomDetail(roomId)
                },1000)
                if(!hasInitMsgVM){
                    // The chat is set up only once, with the chatGroupId of the first loaded
                    // detail.
                    hasInitMsgVM = true
                    msgVM.init(this@GameRoomDetailActivity,detail.chatGroupId!!,false,
                        rv = findViewById(R.id.rvMsgs))
                }
            },
        )
        //踢人
        loadingPopupView.observeState(
            this,
            gameRoomVM.kickOutResult,hideLoadingOnSuccess = true,
            onSuccess = {}
        )
        // Closes the floating window and this screen; it is reached only from processBack's exit
        // branch, when both details were loaded.
        loadingPopupView.observeState(
            this,
            gameRoomVM.exitRoomResult,hideLoadingOnSuccess = true,
            onSuccess = {
                FloatWindowVM.dismiss()
                finish()
            }
        )
        // The owner's start success launches the same URL as the poll branch and then sets
        // hasEnterGame, so a later poll with status "2" does not open the game again.
        loadingPopupView.observeState(
            this,
            gameRoomVM.startResult,hideLoadingOnSuccess = true,
            onSuccess = {
                //开始成功
                val gameDetail = gameVM.gameDetail.value
                val detail = gameRoomVM.gameRoomDetail.value!!
                val gameUrl = gameDetail!!.sh5Url!!
                val url = "$gameUrl&nRoom=${roomId}&nGame=${detail.nGame}&nGround=${detail.nGround}&userId=${AppVM.userData.value?.id}"
                Util.startH5(
                    url,
                    hideTitleBar = true,
                    fullscreen = true,
                )
                FloatWindowVM.dismiss()
                hasEnterGame = true

            }
        )
        // First room-detail request; each success then schedules the next.
        gameRoomVM.getRoomDetail(roomId)
        //准备成功
        loadingPopupView.observeState(
            this,
            gameRoomVM.readyResult,hideLoadingOnSuccess = true,
            onSuccess = {
                if(gameRoomVM.readyResult.value==true){
                    // Keeping the two results opposite tells the start button in initClick which
                    // request to send next.
                    gameRoomVM.unreadyResult.value = false
                    // Marks only this user's seat locally; the server's view arrives with the next
                    // poll.
                    val index = peoples.indexOfFirst { it.uid == AppVM.userData.value?.id }
                    if(index>=0){
                        peoples[index].status = "ready"
                    }
                    findViewById<RecyclerView>(R.id.rvPerson).adapter?.notifyDataSetChanged()
                    val detail = gameRoomVM.gameRoomDetail.value?:return@observeState
                    if (detail.nOwner?.uid != AppVM.userData.value?.id) {
                        // Owners keep the start image.
                        findViewById<ImageView>(R.id.btnStart).setImageResource(R.mipmap.quxiaozhunbei_anniu)
                    }
                }
            }
        )
        //取消准备
        loadingPopupView.observeState(
            this,
            gameRoomVM.unreadyResult, hideLoadingOnSuccess = true,
            onSuccess = {
                if(gameRoomVM.unreadyResult.value==true){
                    gameRoomVM.readyResult.value = false
                    val index = peoples.indexOfFirst { it.uid == AppVM.userData.value?.id }
                    if(index>=0){
                        // "wait" is also the status the detail handler maps to unready.
                        peoples[index].status = "wait"
                    }
                    findViewById<RecyclerView>(R.id.rvPerson).adapter?.notifyDataSetChanged()
                    val detail = gameRoomVM.gameRoomDetail.value?:return@observeState
                    if (detail.nOwner?.uid != AppVM.userData.value?.id) {
                        // Non-owners return to zhunbeiyouxi_anniu, the same image the detail
                        // handler sets.
                        findViewById<ImageView>(R.id.btnStart).setImageResource(R.mipmap.zhunbeiyouxi_anniu)
                    }
                }
            }
        )
        //玩家变动
        LiveEventBus.get<Any>(EventAction.PlayersChange).observe(this) {
            val bean = it as SocketBean
            // Events for other rooms are ignored.
            if (bean.nroom != roomId) return@observe
            when (bean.action) {
                "joinOut" -> {
                    // Removes every seat whose uid appears in the event's player list; a null list
                    // removes nothing.
                    peoples.removeAll { p -> (bean.player?.indexOfFirst { player -> player.uid == p.uid } ?: -1) >= 0 }
                }
                "playing" -> {
                }
                "join" -> {
                    // New players are appended at the end, after any empty seats; the next
                    // successful poll re-sorts and re-pads the list.
                    peoples.addAll(bean.player ?: arrayListOf())
                }
                "ready", "unReady" -> {
                    // Copies the status onto existing seats with matching uids; players not yet in
                    // peoples are not added.
                    peoples.forEach { p ->
                        val index = bean.player?.indexOfFirst { player -> player.uid == p.uid } ?: -1
                        if (index >= 0) {
                            p.status = bean.player!![index].status
                        }
                    }
                }
            }
            // Runs for every event in this room, including "playing" and unknown actions.
            findViewById<RecyclerView>(R.id.rvPerson).adapter?.notifyDataSetChanged()
        }
        //表情
        LiveEventBus.get<Any>(EmojiFragment.InputEmoji).observe(this) {
            // Inserts the emoji string sent by the panel into the input field.
            Util.processEmoji(findViewById<ShapeEditText>(R.id.etContent),it as String)
        }
        //加载表情面板
        replace(R.id.flEmoji, EmojiFragment())
        // After the fragment lays out, its natural height is stored. The panel then collapses to 0
        // and becomes visible, so show and hide can animate between the two heights.
        post {
            emojiPanelHeight = findViewById<FrameLayout>(R.id.flEmoji).measuredHeight
            findViewById<FrameLayout>(R.id.flEmoji).height(0)
            findViewById<FrameLayout>(R.id.flEmoji).visible()
        }
        findViewById<ImageView>(R.id.ivEmoji).click {
            KeyboardUtils.hideSoftInput(this)
            // A measured height of 0 means the panel is collapsed; the keyboard is hidden first so
            // the two never share the space.
            if(findViewById<FrameLayout>(R.id.flEmoji).measuredHeight == 0){
                showEmojiPanel()
            }else{
                hideEmojiPanel()
            }
        }
        findViewById<ShapeEditText>(R.id.etContent).apply {
            // Focusing the input collapses the emoji panel.
            setOnFocusChangeListener { v, hasFocus ->
                if(hasFocus){
                    hideEmojiPanel()
                }
            }
        }
        // A second soft-input listener: any keyboard height above 0 closes the emoji panel.
        KeyboardUtils.registerSoftInputChangedListener(this){
            if(it>0){
                hideEmojiPanel()
            }
        }
    }
    /**
     * Natural height of the emoji panel, captured once in initData; 0 until then.
     */
    var emojiPanelHeight = 0
    fun showEmojiPanel(){
        // Animates over 200 ms to the stored natural height.
        findViewById<FrameLayout>(R.id.flEmoji).animateHeight(emojiPanelHeight,200)
    }
    fun hideEmojiPanel(){
        findViewById<FrameLayout>(R.id.flEmoji).animateHeight(0,200)
    }
    /**
     * Clears every pending callback on handler, which ends the poll loop.
     */
    fun stopRefresh(){
        handler.removeCallbacksAndMessages(null)
    }
    /**
     * Handler bound to this activity's lifecycle; it carries the one-second poll.
     */
    val handler = LifecycleHandler(this)
    var hasInitMsgVM = false
    /**
     * The back key goes through the same confirmation dialog as ivBack.
     */
    override fun onBackPressed() {
        processBack()
    }
    /**
     * Both details are captured when the dialog opens, not when a button is pressed. Minimizing
     * saves game id, room id, name and first icon URL to the floating window, each falling back to
     * an empty string. It then shows the window and closes the screen.
     */
    fun processBack(){
        val gameRoomDetail = gameRoomVM.gameRoomDetail.value
        val gameDetail = gameVM.gameDetail.value

        // The cancel button performs the exit and the confirm button minimizes.
        XPopup.Builder(this).asCustom(
            ConfirmPopup(
                this,
                "确定退出房间？",
                cancelText = "退出房间",confirmText = "最小化",
                onCancelClick = {
                    if (gameRoomDetail==null || gameDetail==null) {
                        // Without both details no exit request is sent; the screen just closes.
                        finish()
                    }else{
                        loadingPopupView.setTitle("正在退出")
                        // On success, the exitRoomResult observer in initData closes the screen.
                        gameRoomVM.exitRoom(gameRoomDetail.id!!,gameRoomDetail.chatGroupId!!)
                    }
                },
                onOkClick = {
                    val gameId = gameRoomDetail?.nGame?:""
                    val gameName = gameDetail?.sname ?: ""
                    val gameIcon = gameDetail?.urls?.getOrNull(0)?.url?:""
                    FloatWindowVM.setFloatData(FloatWindowData(gameId,roomId,gameName,gameIcon))
                    FloatWindowVM.show(this)
                    finish()
                }
            )
        ).show()

    }
    override fun onDestroy() {
        super.onDestroy()
        // Removes the soft-input listener registered last, in initData.
        KeyboardUtils.unregisterSoftInputChangedListener(window)
    }
}
