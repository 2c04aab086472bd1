/*
 * Shows a full-width positioned popup for a game invite received in chat. It fills in the
 * inviter's avatar, name and game name, then asks a room view model for the room's details and
 * lists the room's members once they arrive. The accept, reject and ignore buttons each send the
 * invite id, the chosen code and the mute flag through the invite view model. Each button stores
 * its code in type before sending, so the result observer can pick the next step. Accepting then
 * joins the room, and a successful join closes the popup and opens the room screen; rejecting or
 * ignoring just closes the popup.
 */
package com.jalbetia.laiyiju.pop

import android.content.Context
import android.graphics.Color
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.ScreenUtils
import com.lxj.androidktx.core.appendColorSpan
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.horizontal
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.sizeDrawable
import com.lxj.androidktx.core.startActivity
import com.lxj.androidktx.core.widthAndHeight
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.PositionPopupView
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.game.GameRoomDetailActivity
import com.jalbetia.laiyiju.vm.GameInvite
import com.jalbetia.laiyiju.vm.GameInviteVM
import com.jalbetia.laiyiju.vm.GameRoomVM

class GameInviteInChatPopup(context: Context, var gameInvite: GameInvite) : PositionPopupView(context) {

    override fun getImplLayoutId(): Int = R.layout.popup_game_invite_in_chat

    override fun getPopupWidth(): Int  = ScreenUtils.getScreenWidth()

    /**
     * Sent with every processed invite and flipped by the forbid-message toggle; it starts off
     * false.
     */
    var noMsgInTime = false

    // The popup's own view models: the screen below keeps its room, and a dismissed popup's
    // observers are not fed again.
    val gameRoomVM by lazy { GameRoomVM() }
    val gameInviteVM by lazy { GameInviteVM() }

    /**
     * Built on the host activity, so context must be a FragmentActivity; a tap outside cannot
     * close it while a request runs.
     */
    val loadingPopupView by lazy {
        XPopup.Builder(context as FragmentActivity).dismissOnTouchOutside(false).asLoading("")
    }

    // Chosen action on the invite: "1" accept, "0" reject, "2" ignore
    var type: String = ""

    override fun onCreate() {
        super.onCreate()
        findViewById<ImageView>(R.id.ivAvatar).load(gameInvite.headImg, isCircle = true)
        findViewById<ShapeTextView>(R.id.tvName).text = gameInvite.userNickname
        findViewById<ShapeTextView>(R.id.tvName).sizeDrawable(AdaptScreenUtils.pt2Px(14f), right = gameInvite.getSexIcon())
        findViewById<TextView>(R.id.tvInvite).text = "\u9080\u8bf7\u60a8\u4e00\u8d77\u73a9"
        findViewById<TextView>(R.id.tvInvite).appendColorSpan(gameInvite.sGameName ?: "", Color.parseColor("#43CC8C"))

        // The action buttons get their click handlers only inside this observer, so they do
        // nothing until the room detail has been delivered.
        gameRoomVM.gameRoomDetail.observe(context as FragmentActivity) {
            // A null member list is bound as an empty list.
            findViewById<RecyclerView>(R.id.rvPeoples).horizontal().bindData(it.person ?: arrayListOf(), R.layout.adapter_game_invite_in_chat) { holder, t, index ->
                holder.getView<ImageView>(R.id.ivAvatar).load(t.headImg, isCircle = true)
                holder.getView<TextView>(R.id.tvName).text = t.getDisplayName()
                holder.getView<TextView>(R.id.tvName).sizeDrawable(AdaptScreenUtils.pt2Px(14f), right = gameInvite.getSexIcon())
                // The first member is drawn larger, with a 36pt avatar and a 12sp name, than the
                // others, which get 28pt and 10sp.
                if (index == 0) {
                    holder.getView<ImageView>(R.id.ivAvatar).widthAndHeight(AdaptScreenUtils.pt2Px(36f), AdaptScreenUtils.pt2Px(36f))
                    holder.getView<TextView>(R.id.tvName).textSize = 12f
                } else {
                    holder.getView<ImageView>(R.id.ivAvatar).widthAndHeight(AdaptScreenUtils.pt2Px(28f), AdaptScreenUtils.pt2Px(28f))
                    holder.getView<TextView>(R.id.tvName).textSize = 10f
                }
            }

            findViewById<ShapeTextView>(R.id.tvReceive).click {
                type = "1"
                gameInviteVM.processInvite(gameInvite.id.toString(), "1", noMsgInTime)
            }
            findViewById<ShapeTextView>(R.id.tvReject).click {
                type = "0"
                gameInviteVM.processInvite(gameInvite.id.toString(), "0", noMsgInTime)
            }
            findViewById<ShapeTextView>(R.id.tvIgnore).click {
                type = "2"
                gameInviteVM.processInvite(gameInvite.id.toString(), "2", noMsgInTime)
            }
        }
        // A null room id is sent as an empty string.
        gameRoomVM.getRoomDetail(gameInvite.nRoom ?: "")
        // The loading view tracks the invite request, and on success the branch follows type, so
        // type must be set before processInvite is called, as the click handlers do. Accepting
        // joins with the chat group id from the loaded room detail.
        loadingPopupView.observeState(context as FragmentActivity, gameInviteVM.processInviteResult, onSuccess = {
            when (type) {
                "1" -> gameRoomVM.joinRoom(gameInvite.nRoom ?: "", gameRoomVM.gameRoomDetail.value!!.chatGroupId!!)
                "0" -> dismiss()
                "2" -> dismiss()
            }
        })

        loadingPopupView.observeState(context as FragmentActivity, gameRoomVM.joinRoomResult, onSuccess = {
            dismissWith {
                startActivity<GameRoomDetailActivity>(bundle = arrayOf("roomId" to gameInvite.nRoom))
            }
        })

        // Each tap flips the flag and swaps the left icon between the selected and unselected
        // images.
        findViewById<ShapeTextView>(R.id.tvForbidMsg).click {
            noMsgInTime = !noMsgInTime
            findViewById<ShapeTextView>(R.id.tvForbidMsg).sizeDrawable(AdaptScreenUtils.pt2Px(14f), left = if (noMsgInTime) R.mipmap.quanxian_xuanzhong_icon else R.mipmap.quanxian_weixuanzhong_icon)
        }
    }
}
