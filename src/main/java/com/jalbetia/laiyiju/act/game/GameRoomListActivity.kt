/*
 * Lists the rooms of one game in a two-column grid, covered by a shimmer placeholder until the
 * first data arrives. The game id and the URL-decoded title come from intent extras, and the id
 * goes to GameRoomVM, which loads the rooms and is refreshed on every resume. Tapping a room asks
 * the VM to join it; the loading popup follows that join result and, on success, opens the room
 * detail screen. The title-bar button opens a mode filter whose choice is passed to the VM as a
 * comma-joined string before a refresh.
 */
package com.jalbetia.laiyiju.act.game

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.GridLayoutManager
import com.blankj.utilcode.util.AdaptScreenUtils
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.postDelay
import com.lxj.androidktx.core.startActivity
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.core.visible
import com.lxj.easyadapter.ViewHolder
import com.lxj.xpopup.XPopup
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.BaseTitleActivity
import com.jalbetia.laiyiju.pop.CreateRoomPopup
import com.jalbetia.laiyiju.pop.FilterGameModePopup
import com.jalbetia.laiyiju.vm.Game
import com.jalbetia.laiyiju.vm.GameRoom
import com.jalbetia.laiyiju.vm.GameRoomVM
import kotlinx.android.synthetic.main.activity_game_room_list.*
import java.net.URLDecoder

class GameRoomListActivity : BaseTitleActivity() {

    lateinit var gameId: String
    lateinit var gametitle: String

    val gameRoomVM by lazy { getVM(GameRoomVM::class.java) }
    val loadingPopupView by lazy { XPopup.Builder(this).dismissOnTouchOutside(false).asLoading("正在进入") }
    var selectModes = arrayListOf<String>()

    override fun getBodyLayout() = R.layout.activity_game_room_list

    override fun initView() {
        super.initView()

        val pd = AdaptScreenUtils.pt2Px(10f)
        shimmerRv.getVeiledRecyclerView().setPadding(pd, 0, pd, 0)
        shimmerRv.setVeilLayout(R.layout.adapter_game_room_list, 10)
        shimmerRv.setLayoutManager(GridLayoutManager(this, 2))

        smartRefresh.setEnableLoadMore(false)

        // A missing extra becomes an empty string, so both lateinit fields are always set before
        // they are read.
        gameId = intent.getStringExtra("gameId")?:""
        gametitle = URLDecoder.decode(intent.getStringExtra("title")?:"")

        gameRoomVM.gameId = gameId


        setupTitleBar(gametitle, rightImg = R.mipmap.fenlei_icon, isDark = true)

        val padding = AdaptScreenUtils.pt2Px(10f)
        shimmerRv.getRecyclerView().updatePadding(left = padding, right = padding)
        // The adapter binds straight to the VM's listData list, so listData must already hold a
        // list here.
        shimmerRv.getRecyclerView().vertical(2).bindData(gameRoomVM.listData.value!!, R.layout.adapter_game_room_list) { h: ViewHolder, t: GameRoom, _: Int ->
            h.getView<View>(R.id.vv).gone()
            h.getView<ImageView>(R.id.icon).setImageResource(t.getModeIcon())
            h.getView<TextView>(R.id.tvTitle).text = t.sName
            h.getView<TextView>(R.id.tvOwner).text = t.nOwner?.getDisplayName()
            h.getView<TextView>(R.id.tvPerson).apply {
                text = "${t.nCurrPerson}/${t.nPerson}"
                // The count text is still set, but the view is hidden when nPerson is null or
                // empty.
                if (t.nPerson.isNullOrEmpty()) {
                    gone()
                } else {
                    visible()
                }
            }
            h.getView<ImageView>(R.id.ivAvatar).load(t.nOwner?.headImg, R.mipmap.def_avatar, isCircle = true)
            h.itemView.click {
                // Joining needs both the room id and the chat group id to be non-null.
                gameRoomVM.joinRoom(t.id!!, t.chatGroupId!!)
            }
        }

        tvCreateRoom.click {
            XPopup.Builder(this).isDestroyOnDismiss(true).asCustom(
                CreateRoomPopup(this, Game(id = gameId, name = gametitle)) {
                    // After a room is created, the list reloads so the new room shows up.
                    gameRoomVM.refresh()
                }
            ).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on each resume keeps the list current after returning from a room or from
        // creating one.
        gameRoomVM.refresh()
    }

    override fun onRightClick() {
        super.onRightClick()
        XPopup.Builder(this).asCustom(
            FilterGameModePopup(this, selectModes) {
                selectModes = it
                // The title icon switches to the filtered variant whenever any mode is selected.
                setupTitleBar(gametitle, rightImg = if (it.isEmpty()) R.mipmap.fenlei_icon else R.mipmap.fenlei_saixuan_icon, isDark = true)
                // For example, modes ["a","b"] become "a,b", and an empty selection gives an empty
                // string.
                gameRoomVM.gameModes = it.joinToString(",")
                smartRefresh.autoRefresh()
            }
        ).show()
    }

    override fun initData() {
        loadingPopupView.observeState(this, gameRoomVM.joinRoomResult, onSuccess = {
            startActivity<GameRoomDetailActivity>("roomId" to gameRoomVM.joinRoomResult.value.toString())
        })
        // The list binds after 1200 ms; the first data update removes the veil and turns load-more
        // back on.
        postDelay(1200) {
            with(gameRoomVM) {
                bindRecyclerView(this@GameRoomListActivity, shimmerRv.getRecyclerView(), smartRefresh, onDataUpdate = {
                    shimmerRv.unVeil()
                    smartRefresh.setEnableLoadMore(true)
                })
            }
        }
    }
}
