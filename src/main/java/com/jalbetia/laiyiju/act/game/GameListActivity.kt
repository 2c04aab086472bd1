/*
 * Shows games ranked within a category, with a vertical category list and a ranked game list, both
 * fed by GameVM. Categories load first; once they arrive the first becomes selected and the game
 * list is bound to the view model together with its refresh and state layouts. Tapping another
 * category stores its id in both the activity and the view model, redraws the category list and
 * asks the view model to refresh. The game list adapter reads gameVM.listData when initView runs,
 * so that LiveData must already hold a list before initData starts any load.
 */
package com.jalbetia.laiyiju.act.game

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.AdaptScreenUtils
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.color
import com.lxj.androidktx.core.disableItemChangeAnimation
import com.lxj.androidktx.core.flexbox
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.core.visible
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.statelayout.StateLayout
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.BaseTitleActivity
import com.jalbetia.laiyiju.global.H5Page
import com.jalbetia.laiyiju.global.Util
import com.jalbetia.laiyiju.vm.GameLabel
import com.jalbetia.laiyiju.vm.GameVM

/**
 * 描述：游戏列表
 */
class GameListActivity: BaseTitleActivity() {
    val gameVM by lazy { getVM(GameVM::class.java) }
    /**
     * Loading dialog that a tap outside cannot close; initData ties it to the state of listData.
     */
    val loadingPopupView: LoadingPopupView by lazy { XPopup.Builder(this).dismissOnTouchOutside(false).asLoading("加载中") }
    /**
     * Icons matched to categories by position: only the first four categories get one, and
     * setupCate clears the icon for the rest.
     */
    val icons = arrayListOf(R.mipmap.remen_biaoqian, R.mipmap.tuijian_biaoqian,R.mipmap.changxian_biaoqian,R.mipmap.fuli_biaoqian)
    /**
     * Id of the selected category; empty until categories load, then copied into gameVM.cateId
     * before each list load.
     */
    var cateId = ""
    override fun getBodyLayout() = R.layout.activity_game_list
    override  fun initView() {
        super.initView()
        // Set before initData triggers any request from the view model.
        gameVM.scene = GameVM.CateList
        setupTitleBar("游戏列表")
        findViewById<ShapeTextView>(R.id.tvSearch).click {
            startActivity(Intent(this@GameListActivity,SearchGameActivity::class.java))
        }
        // The list value is read with !! here, so it must be non-null when the view is built.
        findViewById<RecyclerView>(R.id.recyclerView)
            .disableItemChangeAnimation()
            .vertical()
            .bindData(gameVM.listData.value!!, R.layout.adapter_game_list) { holder, data, position ->
                // the first three ranks show a medal, the rest show their number
                holder.getView<View>(R.id.icon).visible()
                // Both views are reset on every bind because holders are reused: a row that
                // earlier showed a number has its icon hidden.
                holder.getView<View>(R.id.tvOrder).gone()
                if (position == 0) {
                    holder.getView<ImageView>(R.id.icon).setImageResource(R.mipmap.xunzhang_1_tubiao)
                } else if (position == 1) {
                    holder.getView<ImageView>(R.id.icon).setImageResource(R.mipmap.xunzhang_2_xunzhang)
                } else if (position == 2) {
                    holder.getView<ImageView>(R.id.icon).setImageResource(R.mipmap.xunzhang_3_xunzhang)
                } else {
                    holder.getView<View>(R.id.icon).gone()
                    holder.getView<View>(R.id.tvOrder).visible()
                    // Ranks are one-based, so position 3 shows "4".
                    holder.getView<TextView>(R.id.tvOrder).text = (position + 1).toString()
                }
                if (!data.urls.isNullOrEmpty()) {
                    // Only the first url is used, cropped to fill, with an 8pt corner radius
                    // converted to pixels.
                    holder.getView<ImageView>(R.id.image).load(data.urls!![0].url, isCenterCrop = true, roundRadius = AdaptScreenUtils.pt2Px(8f))
                }
                holder.getView<TextView>(R.id.name).text = data.name
                holder.getView<View>(R.id.tvEnterDetail).click {
                    // The detail address is GameDetailUrl with the game id appended.
                    Util.startH5(H5Page.GameDetailUrl + data.id, data.name.toString())
                }
                // Null labels bind an empty list, so the tag row shows nothing.
                holder.getView<RecyclerView>(R.id.rvTags).flexbox().bindData(data.labels ?: arrayListOf<GameLabel>(), R.layout.adapter_game_label) { holder, data, position ->
                    (holder.itemView as ShapeTextView).text = data.sName
                }
            }
    }
    override  fun initData() {
        // The game list is set up only from this success callback, after categories arrive.
        findViewById<StateLayout>(R.id.sl).observeState(this, gameVM.gameCates, onSuccess = {
            setupCate()
            if (!gameVM.gameCates.value.isNullOrEmpty()) {
                // The first category is selected automatically, and its id must be non-null.
                cateId = gameVM.gameCates.value!![0].id!!
                loadList()
            }
        })
        // The request starts only after the observer is attached, so its result reaches onSuccess.
        gameVM.loadGameCates()
        loadingPopupView.observeState(this, gameVM.listData)
    }
    private fun setupCate() {
        findViewById<RecyclerView>(R.id.rvCates)
            .disableItemChangeAnimation()
            .vertical()
            .bindData(gameVM.gameCates.value!!, R.layout.adapter_game_cate) { holder, data, position ->
                holder.getView<TextView>(R.id.name).text = data.sName
                if (position < icons.size) {
                    holder.getView<ImageView>(R.id.icon).setImageResource(icons[position])
                } else {
                    // Resource 0 clears the image, so a reused row keeps no icon from an earlier
                    // position.
                    holder.getView<ImageView>(R.id.icon).setImageResource(0)
                }
                // The selected row gets a white background and first_text colour; other rows get
                // window_bg and third_text.
                holder.itemView.setBackgroundColor(if (data.id == cateId) Color.WHITE else color(R.color.window_bg))
                holder.getView<TextView>(R.id.name).setTextColor(color(if (data.id == cateId) R.color.first_text else R.color.third_text))
                holder.itemView.click {
                    // Tapping the category that is already selected does nothing.
                    if (data.id != cateId) {
                        cateId = data.id!!
                        // All rows are redrawn because both the old and the new selected row
                        // change colour.
                        findViewById<RecyclerView>(R.id.rvCates).adapter?.notifyDataSetChanged()
                        // The view model gets the new id before refresh, so the reload uses the
                        // tapped category.
                        gameVM.cateId = cateId
                        gameVM.refresh()
                    }
                }
            }
    }
    private fun loadList() {
        // Copied before binding, so the first load requests the selected category.
        gameVM.cateId = cateId
        gameVM.bindRecyclerView(this,findViewById(R.id.recyclerView),findViewById(R.id.smartRefresh),findViewById(R.id.stateLayout))
    }
}
