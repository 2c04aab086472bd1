/*
 * Builds a home screen that shows a shimmer placeholder until game data arrives, then fills a
 * banner, a grid of hot games, a grid of recommended games and a grid of topics. Loading is
 * triggered three ways, all calling into GameVM and TopicVM: a delayed first request,
 * pull-to-refresh and the state layout's retry hook. Results come back through LiveData observers
 * registered in initData, which build the adapters every time data arrives. SystemVM.checkOnline
 * controls whether the recommend section and "more hot" link are visible and sets the room and
 * match flags in every game link. Most navigation from the lists and the "more" links is wrapped
 * in ifLogin.
 */
package com.jalbetia.laiyiju.frag

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.facebook.shimmer.Shimmer
import com.lxj.androidktx.base.StateFragment
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.postDelay
import com.lxj.androidktx.core.sizeDrawable
import com.lxj.androidktx.core.toBundle
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.core.visible
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.statelayout.StateLayout
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.game.GameListActivity
import com.jalbetia.laiyiju.act.moment.MoreHotTopicActivity
import com.jalbetia.laiyiju.act.moment.TopicDetailActivity
import com.jalbetia.laiyiju.adapter.HomeBannerAdapter
import com.jalbetia.laiyiju.global.Util
import com.jalbetia.laiyiju.global.ifLogin
import com.jalbetia.laiyiju.vm.BannerData
import com.jalbetia.laiyiju.vm.Game
import com.jalbetia.laiyiju.vm.GameVM
import com.jalbetia.laiyiju.vm.SystemVM
import com.jalbetia.laiyiju.vm.TopicVM
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.youth.banner.Banner
import com.youth.banner.adapter.BannerAdapter
import com.youth.banner.indicator.RectangleIndicator
import kotlinx.android.synthetic.main.fragment_home.*

class HomeFragment : StateFragment() {
    // Each entry pairs a card background with a corner image; hot cards pick an entry by position
    // modulo the list size.
    val hotIcons = listOf(
        HotIcon(R.mipmap.hot1,R.mipmap.hotc1),
        HotIcon(R.mipmap.hot2,R.mipmap.hotc2),
        HotIcon(R.mipmap.hot3,R.mipmap.hotc3),
        HotIcon(R.mipmap.hot4,R.mipmap.hotc4),
    )
    // Backgrounds for recommended cards, picked by position modulo four.
    val recIcons = listOf(
        R.mipmap.rec1,
        R.mipmap.rec2,
        R.mipmap.rec3,
        R.mipmap.rec4
    )
    // Lazily created so the view models are only fetched once the fragment is attached and first
    // used.
    val gameVM by lazy { getVM<GameVM>() }
    val topicVM by lazy { getVM<TopicVM>() }


    override fun getLayoutId(): Int {
        return R.layout.fragment_home
    }

    // The state layout's config block reloads only the home game data, not the topics.
    override fun onConfigStateLayout() {
        super.onConfigStateLayout()
        stateLayout?.config {
            gameVM.getHomeData()
        }
    }

    @SuppressLint("SetTextI18n")
    override fun initView() {
        // Shows content at once; the shimmer overlay inside the content covers the empty sections
        // until the first result arrives.
        stateLayout?.showContent()
        shimmerHome.shimmer =
            Shimmer.ColorHighlightBuilder().setBaseColor(Color.parseColor("#c2c2c2"))
                .setHighlightColor(Color.parseColor("#ffffff"))
                .setBaseAlpha(0.8f)
                .setHighlightAlpha(0.8f)
                .build()

        banner.setIndicator(RectangleIndicator(context))

        // A refresh reloads both sources; only the game observer calls finishRefresh, so the
        // spinner ends when home data returns.
        smartRefresh.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                gameVM.getHomeData()
                topicVM.getExcitingTopic()
            }
        })
        tvMoreHot.click {
            ifLogin {
                startActivity(Intent(activity,GameListActivity::class.java))
            }
        }
        tvMoreRec.click {
            ifLogin {
                startActivity(Intent(activity,GameListActivity::class.java))
            }
        }
        tvMoreTopic.click {
            ifLogin {
                startActivity(Intent(activity,MoreHotTopicActivity::class.java))
            }
        }
    }

    override fun initData() {
        // finishRefresh runs before the null check, so a null result still stops the refresh
        // spinner but keeps the shimmer and old content.
        gameVM.homeResult.observe(this, {
            smartRefresh.finishRefresh()
            if (it == null) return@observe
            // Stops the shimmer and swaps it for the real content; repeated results just re-run
            // these calls.
            shimmerHome.unVeil()
            shimmerHome.gone()
            llContent.visible()

            (banner as Banner<BannerData, HomeBannerAdapter>).setAdapter(HomeBannerAdapter(it.banner ?: arrayListOf(),gameVM))
            // start is called after every new adapter so the banner keeps cycling after a refresh.
            banner.start()

            // At most four hot games are bound in a two-column grid; a null list yields an empty
            // grid.
            rvHot.vertical(2)
                .bindData(it.hots?.take(4) ?: arrayListOf(),R.layout.adapter_home_hot) { holder, t, position ->
                    t.urls?.let { if(it.isNotEmpty()) holder.itemView.findViewById<ImageView>(R.id.logo).load(t.urls!!.getOrNull(0)?.url, isCenterCrop = true, roundRadius = AdaptScreenUtils.pt2Px(8f)) }
                    // Modulo keeps the index in range; e.g. position 5 with four icons would use
                    // index 1, though take(4) limits positions to 0 to 3.
                    holder.itemView.findViewById<ImageView>(R.id.bg).setImageResource(hotIcons[position% hotIcons.size].bg)
                    holder.itemView.findViewById<ImageView>(R.id.cover).setImageResource(hotIcons[position% hotIcons.size].corner)
                    holder.itemView.findViewById<TextView>(R.id.name).text = t.name
                    // A null user count is shown as 0.
                    holder.itemView.findViewById<TextView>(R.id.tvPlayCnt).text = "${t.userCnt ?: 0}人在玩"
                    holder.itemView.click {
                        ifLogin {
                            // A null or false online value sends 0 for both showrooms and
                            // showmatch; only true sends 1.
                            Util.startH5("http://h5.example/static/game.html?hideNav=yes&id=${t.id}&showrooms=${if(SystemVM.checkOnline.value == true) 1 else 0}&showmatch=${if(SystemVM.checkOnline.value == true) 1 else 0}",t.name.toString())
                        }
                    }
                }

            // Same layout rules as the hot grid, but a card click opens the game page without the
            // login check.
            rvRecommend.vertical(2)
                .bindData(it.recs?.take(4) ?: arrayListOf(),R.layout.adapter_home_recommend) { holder, t, position ->
                    t.urls?.let { if(it.isNotEmpty()) holder.itemView.findViewById<ImageView>(R.id.logo).load(t.urls!!.getOrNull(0)?.url, isCenterCrop = true, roundRadius = AdaptScreenUtils.pt2Px(8f)) }
                    holder.itemView.findViewById<ImageView>(R.id.bg).setImageResource(recIcons[position% recIcons.size])
                    holder.itemView.findViewById<TextView>(R.id.name).text = t.name
                    holder.itemView.findViewById<TextView>(R.id.tvPlayCnt).text = "${t.userCnt ?: 0}人在玩"
                    holder.itemView.click {
                        Util.startH5("http://h5.example/static/game.html?hideNav=yes&id=${t.id}&showrooms=${if(SystemVM.checkOnline.value == true) 1 else 0}&showmatch=${if(SystemVM.checkOnline.value == true) 1 else 0}",t.name.toString())
                    }
                }
        })
        // A null or empty topic list hides the whole topic block and stops before binding.
        topicVM.excitingTopicResult.observe(this,{
            if(it== null || it.isEmpty()) {
                llTopic.gone()
                return@observe
            }
            rvTopic.vertical(2).bindData(it,R.layout.adapter_home_topic2){holder,t,position ->
                holder.itemView.findViewById<ImageView>(R.id.image).load(t.urls)
                holder.itemView.findViewById<TextView>(R.id.title).text = t.name.toString()
                // momentCnt is printed as-is, so a null count shows as the text "null".
                holder.itemView.findViewById<TextView>(R.id.tvChatCnt).text = t.momentCnt.toString()

                holder.itemView.findViewById<ShapeTextView>(R.id.tvLikeCnt).apply {
                    text = "${t.likeCnt ?: 0}"
                    // The like icon is sized to 16pt in pixels; only an explicit true for currLike
                    // shows the liked icon.
                    sizeDrawable(AdaptScreenUtils.pt2Px(16f),if(t.currLike == true) R.mipmap.ic_liked else R.mipmap.ic_unlike)
                }

                holder.itemView.click {
                    ifLogin {
                        startActivity(Intent(activity, TopicDetailActivity::class.java).apply {
                            // The topic id is passed as a string under the key "id"; toBundle's
                            // result is asserted non-null.
                            putExtras(arrayOf<Pair<String, Any?>>("id" to t.id.toString()).toBundle()!!)
                        })
                    }
                }
            }
        })

        // The first load waits 1500 ms after initData, so the shimmer stays visible at least that
        // long.
        postDelay(1500) {
            gameVM.getHomeData()
            topicVM.getExcitingTopic()
        }
        // Hides or shows the "more hot" link and the whole recommend section on each change of the
        // online flag.
        SystemVM.checkOnline.observe(this,{
            if(!it) {
                tvMoreHot.gone()
                llRecommend.gone()
                rvRecommend.gone()
            } else {
                tvMoreHot.visible()
                llRecommend.visible()
                rvRecommend.visible()
            }
        },true)
    }

    // Banner adapter for upcoming games; reserve and cancel requests send the item position, which
    // the view model returns as its result and the observers below use as an index into data.
    inner class NewGameAdapter(data: List<Game>,gameVM: GameVM) : BannerAdapter<Game, NewGameAdapter.NewGameHolder>(data) {
        /**
         * Kept as a field so the observers can change orderFlag on the same list and hand it back
         * through setDatas.
         */
        var data=data
        var gameVM=gameVM
        override fun onCreateHolder(parent: ViewGroup, viewType: Int): NewGameHolder {
            val holder = NewGameHolder(LayoutInflater.from(context).inflate(R.layout.adapter_new_game, parent, false))
            // the result value is the position of the game that was reserved
            holder.slOrder.observeState(activity!!, gameVM.appointResult, onSuccess = {
                data[gameVM.appointResult.value!!].orderFlag = 1
                setDatas(data)
                notifyDataSetChanged()
            }, onError = {
                ToastUtils.showShort(gameVM.appointResult.errMsg)
            })
            // A cancel result sets orderFlag back to 0 at the returned position and redraws all
            // items.
            holder.slOrder.observeState(activity!!, gameVM.unappointResult, onSuccess = {
                data[gameVM.unappointResult.value!!].orderFlag = 0
                setDatas(data)
                notifyDataSetChanged()
            }, onError = {
                ToastUtils.showShort(gameVM.unappointResult.errMsg)
            })
            return holder
        }

        override fun onBindView(
            holder: NewGameHolder,
            t: Game,
            position: Int,
            size: Int
        ) {
            // Only the first url is used, and only when the list is non-empty.
            t.urls?.let { if(it.isNotEmpty()) holder.imageView.load(t.urls!![0].url) }
            holder.titleView.text = t.name
            // A missing start date prints as empty text and a missing reserve count as 0.
            holder.introView.text = "${t.starDate ?: ""}上线 ${t.orderCnt ?: 0}人已预约"
            holder.btnOrder.text = if(t.orderFlag == 1) "取消预约" else "已预约"
            holder.btnOrder.click {
                ifLogin {
                    // An orderFlag of 1 sends a cancel request and any other value sends a reserve
                    // request; both assert the game id is non-null.
                    if(t.orderFlag == 1) gameVM.unappointGame(t.id!!,position)
                    else gameVM.appointGame(t.id!!,position)
                }
            }
            holder.itemView.click {
                ifLogin {
                    Util.startH5("http://h5.example/static/game.html?hideNav=yes&id=${t.id}&showrooms=${if(SystemVM.checkOnline.value == true) 1 else 0}&showmatch=${if(SystemVM.checkOnline.value == true) 1 else 0}",t.name.toString())
                }
            }
        }

        /**
         * Looks up each child view once when the holder is created so binding does not search the
         * view tree again.
         */
        inner class NewGameHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
            var imageView = itemView.findViewById<ImageView>(R.id.image)
            var titleView = itemView.findViewById<TextView>(R.id.title)
            var introView = itemView.findViewById<TextView>(R.id.intro)
            var btnOrder = itemView.findViewById<TextView>(R.id.btnOrder)
            var slOrder = itemView.findViewById<StateLayout>(R.id.slOrder)
        }
    }
}
