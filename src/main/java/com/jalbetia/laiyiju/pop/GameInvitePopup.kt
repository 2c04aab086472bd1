/*
 * Shows a centered popup for picking people to invite into a game room. Each time it appears it
 * loads friend, recent and nearby users through its GameInviteVM. Each list's observer calls
 * checkDataSuccess, which builds the four tab pages only when none of the three lists is in error,
 * so the pager can be rebuilt once per list update. A choice made inside a page arrives as an
 * InvitePartner bus event, which stores uid and type and calls invite. When inviteResult succeeds,
 * a custom game-invite chat message is sent to that uid.
 */
package com.jalbetia.laiyiju.pop

import android.content.Context
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.core.bind
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.widget.TabBar
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.CenterPopupView
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.global.EventAction
import com.jalbetia.laiyiju.view.GameInviteFriendView
import com.jalbetia.laiyiju.vm.GameDetail
import com.jalbetia.laiyiju.vm.GameInviteTimerVM
import com.jalbetia.laiyiju.vm.GameInviteVM
import com.jalbetia.laiyiju.vm.GameRoom
import com.jalbetia.laiyiju.vm.User
import com.jalbetia.laiyiju.vm.custommsg.GameInviteData
import com.jalbetia.laiyiju.vm.im.MsgSender
import kotlinx.android.synthetic.main.popup_game_invite.view.*

/**
 * 邀请用户一起玩游戏的中间弹窗
 */
class GameInvitePopup(
    context: Context,
    var gameDetail: GameDetail,
    var gameRoom: GameRoom
) : CenterPopupView(context) {

    // Each popup has its own view model, so the observers of a dismissed one are not fed again.
    val gameInviteVM: GameInviteVM by lazy { GameInviteVM() }
    // Tab titles, in the same order as the page positions 0 to 3 handled in checkDataSuccess.
    val list= listOf("全部","好友","最近","附近")

    override fun onCreate() {
        super.onCreate()
        ivClose.click { dismiss() }
        // The retry action on the error state runs the same three loads that onShow does.
        slLayout.config(retry = { loadData() })
        tabbar.setTabs(list.map { TabBar.Tab(it) })
        // A limit of 4 covers all four pages, so switching tabs does not recreate any of them.
        pp.offscreenPageLimit=4
        // The observers are bound to the activity's lifecycle, so the popup must be created with a
        // FragmentActivity context or the cast throws.
        gameInviteVM.friendList.observe(context as FragmentActivity) { checkDataSuccess() }
        gameInviteVM.latestUsers.observe(context as FragmentActivity) { checkDataSuccess() }
        gameInviteVM.nearbyUsers.observe(context as FragmentActivity) { checkDataSuccess() }
        tvWeChat.click {

        }

        tvQQ.click {

        }

        // The loading popup follows inviteResult. On success the card's image is the first game
        // URL, or "" when urls is null or empty, and the other fields are asserted non-null.
        loadingPopupView.observeState(context as FragmentActivity,
            gameInviteVM.inviteResult,
            onSuccess = {
                val inviteData = GameInviteData(
                    if (gameDetail.urls.isNullOrEmpty()) "" else gameDetail.urls!![0].url!!,
                    gameDetail.sname!!,
                    gameRoom.sName!!, gameRoom.id!!, gameRoom.sRoomNum!!, gameInviteVM.inviteResult.value
                )
                MsgSender.sendCustomMsg(
                    customMessage = inviteData.toCustomMessage(),
                    targetId = uid,
                    isC2CMsg = true, pushTitle = "快来跟我一起玩游戏")

            })

        // uid is stored before invite() runs, because the inviteResult success callback reads it
        // to address the chat message. Only the popup on screen invites; a dismissed one stays
        // subscribed until the activity ends.
        LiveEventBus.get<Any>(EventAction.InvitePartner).observe(context as FragmentActivity) {
            // Ignores events while this popup is hidden.
            if (!isShow) return@observe
            val map = it as Map<*, *>
            uid = map["uid"].toString()
            type = map["type"].toString()
            gameInviteVM.invite(
                gameDetail.id.toString(), gameRoom.id.toString(), type, uid, "邀请游戏"
            )
        }
    }

    fun loadData() {
        gameInviteVM.getFriendList()
        gameInviteVM.getLatestUsers()
        gameInviteVM.getNearbyUsers()

    }

    fun checkDataSuccess() {
        if (!gameInviteVM.friendList.isError &&
            !gameInviteVM.latestUsers.isError &&
            !gameInviteVM.nearbyUsers.isError
        ) {

         // Cleared first so repeated calls do not pile up duplicates.
         mergeList.clear()
            val friendUsers = gameInviteVM.friendList.value ?: arrayListOf()
            mergeList.addAll(friendUsers)

            // Keeps recent users whose id is not already merged. For example, friends with ids 1
            // and 2 plus recent users with ids 2 and 3 add only 3.
            val latestUsers = (gameInviteVM.latestUsers.value ?: arrayListOf()).filter {

                latestUser->
                // Check if mergeList contains any user with the same id
                !mergeList.any { mergedUser -> mergedUser.id == latestUser.id }}

            mergeList.addAll(latestUsers)

            // A null nearby list adds nothing. Continuing the example, nearby ids 3 and 4 add only
            // 4, giving 1, 2, 3, 4.
            gameInviteVM.nearbyUsers.value?.filter {
                nearbyUser ->
                // Check if mergeList contains any user with the same id
                !mergeList.any { mergedUser -> mergedUser.id == nearbyUser.id }
            }?.let { mergeList.addAll(it) }


            pp.bind(4,
                getView = { parent: ViewGroup, position: Int ->
                    GameInviteFriendView(context).apply {
                        setGameAndRoom(gameDetail, gameRoom)
                        // Each page gets its position as text, "0" to "3", as its type.
                        type = position.toString()
                        when(position){
                            0->{
                                // The "all" page receives mergeList itself, the same list that the
                                // next successful check clears and refills.
                                setData(mergeList)
                            }
                            1->{
                                setData(friendUsers)
                            }
                            2->{
                                setData(gameInviteVM.latestUsers.value ?: arrayListOf())
                            }
                            3->{
                                setData(gameInviteVM.nearbyUsers.value ?: arrayListOf())
                            }

                        }
                    }
                }, pageTitles = list)
            tabbar.setupWithViewPager(pp)
            slLayout.showContent()
            // Started on every successful check and stopped only in onDismiss.
            GameInviteTimerVM.startCountDown()
        } else slLayout.showError()
    }

    override fun getMaxWidth(): Int {
        return 0
    }

    override fun getImplLayoutId(): Int {
        return R.layout.popup_game_invite
    }

    override fun onShow() {
        super.onShow()
        // Reloads on every show, so reopening the popup refreshes all three lists.
        loadData()
    }

    override fun onDismiss() {
        super.onDismiss()
        GameInviteTimerVM.stopCountDown()
    }

    val loadingPopupView by lazy { XPopup.Builder(context).dismissOnTouchOutside(false).asLoading("") }
    // Holds the last user picked through the bus event, which the invite success callback reads.
    var uid=""
    var type=""

    // Friends first, then recent and nearby users whose ids are not already present.
    val mergeList=ArrayList<User>()


}
