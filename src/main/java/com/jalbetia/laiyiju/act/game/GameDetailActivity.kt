/*
 * Shows a game's detail screen. initView wires the back and share buttons and a scroll listener
 * that switches the top bar between a transparent overlay and a white titled bar. initData
 * subscribes the state layout to the view model's gameDetail state, then asks the view model to
 * load it by the "id" extra. On success the callback fills the title, popularity, descriptions and
 * banner. Each description toggles between collapsed and full text, because buildSimpleText and
 * buildFullText each set a clickable tail that calls the other.
 */
package com.jalbetia.laiyiju.act.game

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.lxj.androidktx.base.AdaptActivity
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.clickSpan
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.color
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.horizontal
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.visible
import com.lxj.androidktx.widget.ShapeLinearLayout
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.statelayout.StateLayout
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.adapter.CommonBannerAdapter
import com.jalbetia.laiyiju.vm.GameVM
import com.youth.banner.Banner
import com.youth.banner.indicator.RectangleIndicator

class GameDetailActivity:AdaptActivity() {

    /**
     * Null when the intent has no "id" extra; it is passed unchanged to getGameDetail.
     */
    val id: String? by lazy {
        intent.getStringExtra("id")
    }

    val gameVM: GameVM by lazy {
        getVM(GameVM::class.java)
    }

    /**
     * Length threshold that decides when a description is collapsed behind an expand label.
     */
    val max = 30


    override fun getLayoutId(): Int {
        return R.layout.activity_game_detail
    }

    override fun initView() {
        findViewById<ImageView>(R.id.back).click {
            finish()
        }
        findViewById<NestedScrollView>(R.id.scrollView).setOnScrollChangeListener(object :
            View.OnScrollChangeListener {
            override fun onScrollChange(
                v: View?,
                scrollX: Int,
                scrollY: Int,
                oldScrollX: Int,
                oldScrollY: Int
            ) {
                //滚动的Y值大于300pt时，显示头部标题栏
                if (scrollY > AdaptScreenUtils.pt2Px(300f)) {

                    //刷新标题栏内容
                    findViewById<ShapeLinearLayout>(R.id.llTop).setLineSize(AdaptScreenUtils.pt2Px(1f))
                    findViewById<ShapeLinearLayout>(R.id.llTop).setBackgroundColor(Color.WHITE)

                    findViewById<ImageView>(R.id.back).setImageResource(
                        R.mipmap.ic_back
                    )
                    findViewById<ImageView>(R.id.share).setImageResource(
                        R.mipmap.share_black
                    )

                    // The bar title only appears once scrolled past the threshold; the else branch
                    // hides it again.
                    findViewById<TextView>(R.id.name).visible()
                }
                //否则为隐藏头部信息布局
                else {
                    // Below the threshold, the divider is removed, the bar becomes transparent and
                    // the white icon variants are restored. Every scroll event reapplies one of
                    // the two states.
                    findViewById<ShapeLinearLayout>(R.id.llTop).setLineSize(0)
                    findViewById<ShapeLinearLayout>(R.id.llTop).setBackgroundColor(Color.TRANSPARENT)

                    findViewById<ImageView>(R.id.back).setImageResource(
                        R.mipmap.ic_back_white
                    )
                    findViewById<ImageView>(R.id.share).setImageResource(
                        R.mipmap.share
                    )

                    findViewById<TextView>(R.id.name).gone()
                }
            }
        })

        // The indicator is attached here, while the adapter and start() wait for the loaded detail
        // in initData.
        findViewById<Banner<*, *>>(R.id.bgBanner).setIndicator(RectangleIndicator(this))

        findViewById<ImageView>(R.id.share).click {
            //分享
        }
    }

    /**
     * Text no longer than max is shown whole after two leading spaces. Longer text keeps
     * substring(IntRange(0,max)), which is inclusive and so holds 31 chars. For a 40-char desc
     * this gives two spaces, 31 chars and "... 展开".
     */
    private fun buildSimpleText(desc:String,tv: TextView){
        if (desc.length<=max){
            tv.setText("  "+desc)
            return
        }

        val buildSmp = "  "+desc.substring(IntRange(0,max))
        val text = "$buildSmp... 展开"

        // The range from text.length-2 to text.length covers the two-char label. Clicking it shows
        // a toast and re-renders the expanded text.
        tv.clickSpan(text,
            IntRange(text.length-2,text.length),
            this.color(R.color.colorPrimary)) {
                ToastUtils.showShort("展开")
                buildFullText(desc,tv)
            }
    }


    private fun buildFullText(desc:String,tv: TextView){
        // This uses a strict < while the collapsed path uses <=. It is only reached from a
        // collapsed text longer than max.
        if (desc.length<max){
            tv.setText("  "+desc)
            return
        }
        // The trailing two-char label collapses the text again when clicked.
        val text = "  $desc 收起"
        tv.clickSpan(text,
            IntRange(text.length-2,text.length),
            this.color(R.color.colorPrimary)) {
                ToastUtils.showShort("收起")
                buildSimpleText(desc,tv)
            }
    }

    override fun initData() {
        // The success callback re-reads gameDetail.value; if it is null, nothing is filled in.
        findViewById<StateLayout>(R.id.stateLayout).observeState(this, gameVM.gameDetail, onSuccess = {
            gameVM.gameDetail.value?.let {
                findViewById<TextView>(R.id.tvTitle).text = it.sname
                findViewById<TextView>(R.id.name).text = it.sname
                findViewById<ShapeTextView>(R.id.hot).text = "${it.popularity}人气值"
                // A null description becomes empty, which takes the short, plain-text branch.
                buildSimpleText(it.sdesc?:"",findViewById<TextView>(R.id.tvGameDesc))
                buildSimpleText(it.sdevDesc?:"",findViewById<TextView>(R.id.tvAuthorDesc))
                findViewById<Banner<Any, CommonBannerAdapter>>(R.id.bgBanner).apply {
                    // A null or empty url list falls back to a single bundled image resource.
                    // Otherwise each entry's url is rendered as a string.
                    setAdapter(CommonBannerAdapter(it.urls.let {
                        if(it.isNullOrEmpty()){
                            listOf(R.mipmap.morenzhanshi_bj)
                        }else{
                            it.map {
                                "${it.url}"
                            }
                        }
                    },true,0f))
                }
                // Playback starts only after the adapter has been set above.
                findViewById<Banner<*, *>>(R.id.bgBanner).start()

                findViewById<RecyclerView>(R.id.rvGame).horizontal().bindData(listOf(1,1,1,1,1,1),R.layout.adapter_other_game){

                    holder, t, position ->
                    holder.getView<TextView>(R.id.text).text = "dsadas"

                }

                findViewById<ShapeTextView>(R.id.tvStart).click {

                }

                findViewById<ShapeTextView>(R.id.tvSelectRoom).click {

                }
            }
        })
        // The load is requested after the observer is registered, so its result reaches
        // observeState.
        gameVM.getGameDetail(id)
    }
}
