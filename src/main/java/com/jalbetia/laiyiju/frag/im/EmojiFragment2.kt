/*
 * Shows a paged emoji picker: a banner whose pages are each a grid of emoji icons, and sends the
 * tapped emoji's text code to the InputEmoji event channel for an input to consume. The static
 * mapping table holds the pages. It feeds both the banner adapter and getEmojiId, which turns a
 * text code back into an icon. A tap on a delete cell posts null instead of a code.
 */
package com.jalbetia.laiyiju.frag.im

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.base.PagerLazyFragment
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.vertical
import com.jalbetia.laiyiju.R
import com.youth.banner.Banner
import com.youth.banner.adapter.BannerAdapter
import com.youth.banner.indicator.RectangleIndicator

class EmojiFragment2 : PagerLazyFragment() {
    companion object {
        /**
         * Event key shared by the poster here and any listener on LiveEventBus, so both sides must
         * use this exact string.
         */
        const val InputEmoji = "InputEmoji"
        /**
         * Scans the pages in order and returns the icon of the first entry whose code equals the
         * argument, or 0 when none does. For example, "[微笑]" yields R.mipmap.emoji1.
         */
        fun getEmojiId(code: String): Int {
            mapping.forEach { page ->
                page.forEach {
                    if (it.code == code) {
                        // This return sits inside inline forEach lambdas, so it leaves getEmojiId
                        // itself rather than just the lambda.
                        return it.icon
                    }
                }
            }
            return 0
        }

        /**
         * Each inner list becomes one banner page, and each page ends with its own delete cell.
         */
        val mapping: List<List<EmojiMapping>> = ArrayList<List<EmojiMapping>>().apply {
            // First page: 27 emoji (emoji1 to emoji27) plus the delete cell, 28 cells in all.
            add(listOf<EmojiMapping>(
                EmojiMapping("[微笑]", R.mipmap.emoji1, false),
                EmojiMapping("[撇嘴]", R.mipmap.emoji2, false),
                EmojiMapping("[色]", R.mipmap.emoji3, false),
                EmojiMapping("[发呆]", R.mipmap.emoji4, false),
                EmojiMapping("[得意]", R.mipmap.emoji5, false),
                EmojiMapping("[流泪]", R.mipmap.emoji6, false),
                EmojiMapping("[害羞]", R.mipmap.emoji7, false),
                EmojiMapping("[闭嘴]", R.mipmap.emoji8, false),
                EmojiMapping("[睡]", R.mipmap.emoji9, false),
                EmojiMapping("[大哭]", R.mipmap.emoji10, false),
                EmojiMapping("[尴尬]", R.mipmap.emoji11, false),
                EmojiMapping("[发怒]", R.mipmap.emoji12, false),
                EmojiMapping("[调皮]", R.mipmap.emoji13, false),
                EmojiMapping("[龇牙]", R.mipmap.emoji14, false),
                EmojiMapping("[惊讶]", R.mipmap.emoji15, false),
                EmojiMapping("[难过]", R.mipmap.emoji16, false),
                EmojiMapping("[酷]", R.mipmap.emoji17, false),
                EmojiMapping("[冷汗]", R.mipmap.emoji18, false),
                EmojiMapping("[抓狂]", R.mipmap.emoji19, false),
                EmojiMapping("[吐]", R.mipmap.emoji20, false),
                EmojiMapping("[偷笑]", R.mipmap.emoji21, false),
                EmojiMapping("[可爱]", R.mipmap.emoji22, false),
                EmojiMapping("[白眼]", R.mipmap.emoji23, false),
                EmojiMapping("[傲慢]", R.mipmap.emoji24, false),
                EmojiMapping("[饿]", R.mipmap.emoji25, false),
                EmojiMapping("[困]", R.mipmap.emoji26, false),
                EmojiMapping("[惊恐]", R.mipmap.emoji27, false),
                EmojiMapping("", R.mipmap.emoji_delete, true)
            ))

            // Second page: 8 emoji (emoji28 to emoji35) plus the delete cell, 9 cells in all.
            add(listOf<EmojiMapping>(
                EmojiMapping("[流汗]", R.mipmap.emoji28, false),
                EmojiMapping("[憨笑]", R.mipmap.emoji29, false),
                EmojiMapping("[大兵]", R.mipmap.emoji30, false),
                EmojiMapping("[奋斗]", R.mipmap.emoji31, false),
                EmojiMapping("[咒骂]", R.mipmap.emoji32, false),
                EmojiMapping("[疑问]", R.mipmap.emoji33, false),
                EmojiMapping("[嘘]", R.mipmap.emoji34, false),
                EmojiMapping("[饿]", R.mipmap.emoji35, false),
                EmojiMapping("", R.mipmap.emoji_delete, true)
            ))
        }
    }
    override fun getLayoutId() = R.layout.fragment_emoji2

    override fun initView() {
        // requireView throws if the fragment has no view yet, so this must run after the layout is
        // inflated.
        requireView().findViewById<Banner<*, *>>(R.id.emojiBanner).setIndicator(RectangleIndicator(context))
        // The whole mapping table is the banner's data, so the page count equals the number of
        // inner lists.
        requireView().findViewById<Banner<List<EmojiMapping>, EmojiAdapter>>(R.id.emojiBanner).setAdapter(EmojiAdapter(mapping))
    }

    override fun initData() {
    }

    inner class EmojiAdapter(data:List<List<EmojiMapping>>) : BannerAdapter<List<EmojiMapping>,EmojiAdapter.BannerViewHolder >(data) {

        /**
         * The cast requires the root of adapter_emoji to be a RecyclerView. Each EmojiMapping on
         * the page is bound to one adapter_emoji_img cell.
         */
        override fun onBindView(holder: BannerViewHolder, data: List<EmojiMapping>, position: Int, size: Int) {
            (holder.itemView as RecyclerView).vertical(7).bindData(
                data, R.layout.adapter_emoji_img
            ) { h, t, p ->
                h.getView<ImageView>(R.id.image).setImageResource(t.icon)
                h.itemView.click {
                    // a null post tells the input to delete the emoji or character before the cursor
                    if (t.isDel) {
                        LiveEventBus.get<Any>(InputEmoji).post(null)
                    } else {
                        // Posts the bracketed code, such as "[微笑]". A receiver can map it back to
                        // its icon through getEmojiId.
                        LiveEventBus.get<Any>(InputEmoji).post(t.code)
                    }
                }
            }
        }

        /**
         * attachToRoot is false because the pager attaches the page view itself.
         */
        override fun onCreateHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
            return BannerViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.adapter_emoji,
                    parent,
                    false
                )
            )
        }

        inner class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    }




}
