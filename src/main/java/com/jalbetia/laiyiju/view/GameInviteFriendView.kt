/*
 * Shows the friends that can be invited to a game, with an avatar, name, online status and invite
 * button on each row. setData fills a RecyclerView inside a StateLayout, or shows the empty state.
 * Per-user countdowns come from GameInviteTimerVM. A click posts an InvitePartner event and
 * registers the uid there. Each EventRefreshTimer event rebinds every row, so each button shows
 * its remaining seconds or becomes clickable again.
 */
package com.jalbetia.laiyiju.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.AdaptScreenUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.disable
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.enable
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.sizeDrawable
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.statelayout.StateLayout
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.global.Const
import com.jalbetia.laiyiju.global.EventAction
import com.jalbetia.laiyiju.vm.GameDetail
import com.jalbetia.laiyiju.vm.GameInviteTimerVM
import com.jalbetia.laiyiju.vm.GameRoom
import com.jalbetia.laiyiju.vm.User

// 邀请游戏好友
class GameInviteFriendView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attributeSet, defStyleAttr) {
    /**
     * Holds the uid of the last row whose invite button was clicked, or 0 when that user's uid is
     * null.
     */
    var uid = 0
    var game: GameDetail? = null
    var room: GameRoom? = null
    var type = ""
    init {
        // The inflated layout must contain the stateLayout and rv views that setData and the timer
        // observer look up.
        inflate(context, R.layout.list, this)
        // 刷新时间, observed once per view
        LiveEventBus.get<Any>(GameInviteTimerVM.EventRefreshTimer).observe(context as FragmentActivity){
            // The cast above throws unless the context is a FragmentActivity. Rebinding all rows
            // is what refreshes each countdown label, because getTime is only read inside the bind
            // callback.
            findViewById<RecyclerView>(R.id.rv)?.adapter?.notifyDataSetChanged()
        }
    }
    fun setGameAndRoom(g: GameDetail, r: GameRoom) {
        this.game = g
        this.room = r
    }
    fun setData(list: List<User>) {
        // An empty list only switches to the empty view and leaves the RecyclerView's adapter
        // untouched.
        if (list.isEmpty()) {
            findViewById<StateLayout>(R.id.stateLayout).showEmpty()
        }else {
            findViewById<StateLayout>(R.id.stateLayout).showContent()
            findViewById<RecyclerView>(R.id.rv).run {
                // The bind lambda runs for each row as it appears, and again for every row after a
                // timer refresh.
                vertical().divider(Const.ListDivider).bindData<User>(
                    list,
                    R.layout.adapter_game_invite,
                    { holder, user, _ ->
                        holder.getView<ImageView>(R.id.avatar).load(user.sPhoto, R.mipmap.def_avatar, isCircle = true)
                        holder.getView<ShapeTextView>(R.id.name).run {
                            text = user.getDisplayName()
                            // A positive resource id adds a member badge sized 22 by 20 pt,
                            // converted to pixels with AdaptScreenUtils.
                            if (user.getMemberIcon() > 0) {
                                this.sizeDrawable(
                                    AdaptScreenUtils.pt2Px(22f),
                                    AdaptScreenUtils.pt2Px(20f),
                                    0,
                                    0,
                                    user.getMemberIcon(),
                                    0
                                )
                            }else {
                                // Rows are reused, so this branch clears the drawable (the icon
                                // id is 0 here) instead of leaving the previous one in place.
                                this.sizeDrawable(0,0,0,0,user.getMemberIcon(),0)
                            }
                            // A null member type counts as 0 and gives black text; any positive
                            // type colours the name orange-red.
                            if ((user.nMemberType ?: 0) > 0) {
                                this.setTextColor(Color.parseColor("#EC6F55"))
                            }else {
                                this.setTextColor(Color.parseColor("#000000"))
                            }
                        }
                        holder.getView<TextView>(R.id.status).run {
                            // A null online flag is shown as offline.
                            text = if (user.online == true) "在线" else "离线"
                            setTextColor(if (user.online == true) Color.parseColor("#43CC8C") else Color.parseColor("#cccccc"))
                        }
                        holder.getView<ShapeTextView>(R.id.btn).run {
                            // A null uid is looked up as 0. Any value of 0 or more counts as a
                            // running countdown, so 0 still disables the button with the text
                            // "0秒". Only a negative value lets the user invite.
                            val time = GameInviteTimerVM.getTime(user.uid ?: 0)
                            if (time >= 0) {
                                disable()
                                text = time.toString() + "秒"
                            }else{
                                enable()
                                text = "邀请"
                                // The handler stores the clicked user's uid in the view field
                                // before posting, so every click overwrites it.
                                click {
                                    uid = user.uid ?: 0
                                    // Both uid and type are sent as strings, with type fixed at
                                    // "0".
                                    LiveEventBus.get<Map<String, String>>(EventAction.InvitePartner).post(mapOf("uid" to uid.toString(), "type" to "0"))
                                    // After registration, the next refresh event rebinds this row,
                                    // and getTime then decides whether it shows a countdown.
                                    GameInviteTimerVM.add(uid)
                                }
                            }
                        }
                    }
                )
            }
        }
    }
}
