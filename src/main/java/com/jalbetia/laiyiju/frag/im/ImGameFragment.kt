/*
 * Shows a refreshable list of games from GameVM. Tapping a game opens a room-creation popup, and
 * when that popup reports a created room the fragment broadcasts a game invite on the SendGameRoom
 * event channel. initView sets up the item layout and binding over the view model's list. initData
 * hands the recycler, refresh layout and state layout to the view model.
 */
package com.jalbetia.laiyiju.frag.im

import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.AdaptScreenUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.base.PagerLazyFragment
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.vertical
import com.lxj.statelayout.StateLayout
import com.lxj.xpopup.XPopup
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.global.EventAction
import com.jalbetia.laiyiju.pop.CreateRoomPopup
import com.jalbetia.laiyiju.vm.GameVM
import com.jalbetia.laiyiju.vm.custommsg.GameInviteData
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class ImGameFragment : PagerLazyFragment() {
    val gameVM by lazy { getVM(GameVM::class.java) }

    override fun getLayoutId(): Int = R.layout.refresh

    override fun initView() {
        // Adds 8pt padding on the left and right while reusing the existing top and bottom
        // padding, so only the sides change.
        val padding = AdaptScreenUtils.pt2Px(8f)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setPadding(padding,
            requireView().findViewById<RecyclerView>(R.id.recyclerView).paddingTop,padding,requireView().findViewById<RecyclerView>(R.id.recyclerView).paddingBottom)
        // Binds to the list held in listData, which must be non-null by this point or the !!
        // throws.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).vertical(4)
            .bindData(gameVM.listData.value!!,R.layout.adapter_im_game){holder, t, position ->
                t.urls?.isNotEmpty()?.let {if (it)
                    holder.getView<ImageView>(R.id.image).load(t.urls!![0].url, roundRadius = AdaptScreenUtils.pt2Px(8f))}
                holder.getView<TextView>(R.id.text).text = t.name
                holder.itemView.click {
                    // Tapping outside cannot close the popup. Its callback receives the created
                    // room, whose name, id and room number go into the invite along with the
                    // game's first cover url (or an empty string when it has none) and the game
                    // name.
                    XPopup.Builder(activity)
                        .dismissOnTouchOutside(false)
                        .asCustom(CreateRoomPopup(activity!!,t) {
                            LiveEventBus.get<Any>(EventAction.SendGameRoom).post(
                                GameInviteData(
                                    if (t.urls.isNullOrEmpty()) ""
                                    else t.urls!![0].url!!,
                                    t.name!!,
                                    it.sName!!,
                                    it.id!!,
                                    it.sRoomNum!!))
                        })
                        .show()
                }
            }
    }

    override fun initData() {
        gameVM.bindRecyclerView(this,
            requireView().findViewById<RecyclerView>(R.id.recyclerView),
            requireView().findViewById<SmartRefreshLayout>(R.id.smartRefresh)
            ,requireView().findViewById<StateLayout>(R.id.stateLayout)
        )
    }
}
