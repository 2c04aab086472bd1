/*
 * Shows a seven-column grid of emoji images and, on tap, posts that emoji's bracketed text code on
 * the InputEmoji event. The companion's mapping list is the single table behind both the grid and
 * getEmojiId, which turns a code back into its image resource id, so list order is also grid
 * order.
 */
package com.jalbetia.laiyiju.frag.im

import androidx.recyclerview.widget.RecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.base.PagerLazyFragment
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.vertical
import com.jalbetia.laiyiju.R
import android.widget.ImageView

class EmojiFragment : PagerLazyFragment() {

    override fun getLayoutId() = R.layout.fragment_emoji

    override fun initView() {
        requireView().findViewById<RecyclerView>(R.id.rv).vertical(7).bindData(mapping, R.layout.adapter_emoji_img) { holder, t, position ->
            holder.getView<ImageView>(R.id.image).setImageResource(t.icon)
            holder.itemView.setOnClickListener {
                // Posts the text code, not the drawable id, so receivers get plain text that
                // getEmojiId can later map back to an image.
                LiveEventBus.get<Any>(InputEmoji).post(t.code)
            }
        }
    }

    override fun initData() {
    }

    companion object {

        /**
         * Event key shared by the tap handler here and whatever observes emoji input.
         */
        const val InputEmoji = "InputEmoji"

        /**
         * Each entry pairs a text code with an image resource; one code appears twice, and lookups
         * by code resolve it to its first entry, emoji25.
         */
        val mapping = listOf(
            EmojiMapping("[微笑]", R.mipmap.emoji1),
            EmojiMapping("[撇嘴]", R.mipmap.emoji2),
            EmojiMapping("[色]", R.mipmap.emoji3),
            EmojiMapping("[发呆]", R.mipmap.emoji4),
            EmojiMapping("[得意]", R.mipmap.emoji5),
            EmojiMapping("[流泪]", R.mipmap.emoji6),
            EmojiMapping("[害羞]", R.mipmap.emoji7),
            EmojiMapping("[闭嘴]", R.mipmap.emoji8),
            EmojiMapping("[睡]", R.mipmap.emoji9),
            EmojiMapping("[大哭]", R.mipmap.emoji10),
            EmojiMapping("[尴尬]", R.mipmap.emoji11),
            EmojiMapping("[发怒]", R.mipmap.emoji12),
            EmojiMapping("[调皮]", R.mipmap.emoji13),
            EmojiMapping("[龇牙]", R.mipmap.emoji14),
            EmojiMapping("[惊讶]", R.mipmap.emoji15),
            EmojiMapping("[难过]", R.mipmap.emoji16),
            EmojiMapping("[酷]", R.mipmap.emoji17),
            EmojiMapping("[冷汗]", R.mipmap.emoji18),
            EmojiMapping("[抓狂]", R.mipmap.emoji19),
            EmojiMapping("[吐]", R.mipmap.emoji20),
            EmojiMapping("[偷笑]", R.mipmap.emoji21),
            EmojiMapping("[可爱]", R.mipmap.emoji22),
            EmojiMapping("[白眼]", R.mipmap.emoji23),
            EmojiMapping("[傲慢]", R.mipmap.emoji24),
            EmojiMapping("[饿]", R.mipmap.emoji25),
            EmojiMapping("[困]", R.mipmap.emoji26),
            EmojiMapping("[惊恐]", R.mipmap.emoji27),
            EmojiMapping("[流汗]", R.mipmap.emoji28),
            EmojiMapping("[憨笑]", R.mipmap.emoji29),
            EmojiMapping("[大兵]", R.mipmap.emoji30),
            EmojiMapping("[奋斗]", R.mipmap.emoji31),
            EmojiMapping("[咒骂]", R.mipmap.emoji32),
            EmojiMapping("[疑问]", R.mipmap.emoji33),
            EmojiMapping("[嘘]", R.mipmap.emoji34),
            EmojiMapping("[饿]", R.mipmap.emoji35)
        )


        /**
         * Scans mapping in order and returns the first matching icon, or 0 when no entry has the
         * code, so callers must treat 0 as not found.
         */
        fun getEmojiId(code: String): Int {
            mapping.forEach {
                if (it.code == code) return it.icon
            }
            return 0
        }

    }

}
