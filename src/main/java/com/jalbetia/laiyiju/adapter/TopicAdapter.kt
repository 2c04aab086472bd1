/*
 * Lists topics with a join or leave button per row and opens the topic detail screen when a row is
 * tapped. It works under either an activity or a fragment host: the view model and the loading
 * popup resolve lazily from act first and fall back to frag, so at least one must be non-null.
 * Button taps pass the row position to TopicVM.joinTopic or unjoinTopic. The init block observes
 * joinResult and unJoinResult, whose values are those positions, to update the row's part flag,
 * redraw that row and post RefreshTopics on LiveEventBus.
 */
package com.jalbetia.laiyiju.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.blankj.utilcode.util.AdaptScreenUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.color
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.toBundle
import com.lxj.androidktx.core.visible
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.easyadapter.EasyAdapter
import com.lxj.easyadapter.ViewHolder
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.moment.TopicDetailActivity
import com.jalbetia.laiyiju.global.EventAction
import com.jalbetia.laiyiju.vm.SnsTopic
import com.jalbetia.laiyiju.vm.TopicVM

class TopicAdapter(
    data: MutableList<SnsTopic>,
    var act: FragmentActivity? = null,
    var frag: Fragment? = null,
    var isShowExit: Boolean = false,
    var showOrder: Boolean = false,
) : EasyAdapter<SnsTopic>(data, R.layout.adapter_topic) {
    /**
     * If both act and frag are null, frag!! throws when this is first read.
     */
    val topicVM: TopicVM by lazy { act?.getVM() ?: frag!!.getVM() }
    val loadingPopupView: LoadingPopupView by lazy {
        XPopup.Builder(act ?: frag!!.context).dismissOnTouchOutside(false).asLoading("正在加入")
    }


    /**
     * This runs during construction, so it forces both lazy properties at once, and the host must
     * already be set by then.
     */
    init {
        loadingPopupView.observeState(act ?: frag!!, topicVM.joinResult, onSuccess = {
            topicVM.joinResult.value?.let {
                // The result value is the position given to joinTopic, so it indexes data
                // directly. For example, joining row 4 sets data[4].part to 1 and redraws row 4
                // only.
                data[it].part = 1
                notifyItemChanged(it)
                LiveEventBus.get<Any?>(EventAction.RefreshTopics).post(null)
            }
        })
        loadingPopupView.observeState(act ?: frag!!, topicVM.unJoinResult, onSuccess = {
            topicVM.unJoinResult.value?.let {
                data[it].part = 0
                notifyItemChanged(it)
                LiveEventBus.get<Any?>(EventAction.RefreshTopics).post(null)
            }
        })

    }

    override fun bind(holder: ViewHolder, t: SnsTopic, position: Int) {
        holder.getView<ImageView>(R.id.image).load(t.urls, placeholder = R.mipmap.yonghuhuati_datu, isCrossFade = true)
        holder.getView<TextView>(R.id.title).text = "#${t.name}#"
        holder.getView<TextView>(R.id.intro).text = t.desc
        holder.getView<TextView>(R.id.moment_num).text = "${t.momentCnt}条动态"
        holder.getView<TextView>(R.id.tvOrder).let {
            // With showOrder, a rank badge appears on the first three rows and is 1-based, so
            // position 0 shows "1".
            if (showOrder && position < 3) {
                it.visible()
                it.text = (position + 1).toString()
            } else {
                it.gone()
            }
        }

        val btn = holder.getView<ShapeTextView>(R.id.btn)
        // Only part == 0 counts as not joined; any other value takes the joined branch.
        if (t.part == 0) {
            btn.text = "+ 加入"
            btn.mSolid = btn.color(R.color.yellow)
            btn.mStroke = btn.color(R.color.yellow)
            btn.click {
                loadingPopupView.setTitle("正在加入")
                topicVM.joinTopic(t.id!!.toString(), position)
            }

        } else {
            // With isShowExit the button is a yellow "退出" button with no border width. Otherwise
            // it is a white "已加入" label with a 1pt grey border, converted to pixels by pt2Px.
            btn.text = if (isShowExit) "退出" else "已加入"
            btn.mSolid = if (isShowExit) btn.color(R.color.yellow) else Color.WHITE
            btn.mStroke = Color.parseColor("#CCCCCC")
            btn.mStrokeWidth = if (isShowExit) 0 else AdaptScreenUtils.pt2Px(1f)

            // A listener is set in this branch as well, so a recycled holder drops the join
            // listener from a previous row. When isShowExit is false, tapping does nothing.
            btn.click {
                if (isShowExit) {
                    loadingPopupView.setTitle("正在退出")
                    topicVM.unjoinTopic(t.id!!.toString(), position)
                }
            }

        }

        holder.itemView.click {
            // The activity path adds FLAG_ACTIVITY_NEW_TASK, while the fragment path starts the
            // screen through the fragment. Both pass the topic id as the string extra "id".
            if (act != null) {
                val context: Context = act!!
                val intent = Intent(context, TopicDetailActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtras(arrayOf("id" to t.id.toString()).toBundle()!!)
                context.startActivity(intent)
            } else {
                val fragment = frag!!
                val intent = Intent(fragment.activity, TopicDetailActivity::class.java)
                intent.putExtras(arrayOf("id" to t.id.toString()).toBundle()!!)
                fragment.startActivity(intent)
            }
        }

    }
}
