/*
 * Shows a feed of moments in a RecyclerView, binding each Moment to the adapter_circle row and
 * wiring its buttons to MomentVM, FriendApiVM, ReportVM and SystemVM. Taps do not change rows
 * directly: they call a view-model method, and the observers registered in init later find the
 * matching row and call notifyItemChanged or notifyItemRemoved when the result LiveData fires. One
 * lazily built loading popup serves the delete, report, follow and unfollow flows, and each click
 * sets its title before sending the request. The scene string picks the variant, such as the
 * follow button in the detail scene or delete instead of report in the profile scene.
 */
package com.jalbetia.laiyiju.adapter

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.android.flexbox.FlexboxLayoutManager
import com.jaeger.ninegridimageview.NineGridImageView
import com.lxj.androidktx.core.appendColorSpan
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.color
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.postDelay
import com.lxj.androidktx.core.setup
import com.lxj.androidktx.core.sizeDrawable
import com.lxj.androidktx.core.startActivity
import com.lxj.androidktx.core.visible
import com.lxj.androidktx.widget.ShapeLinearLayout
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.easyadapter.EasyAdapter
import com.lxj.easyadapter.ViewHolder
import com.lxj.xpopup.XPopup
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.moment.MomentDetailActivity
import com.jalbetia.laiyiju.act.moment.PersonalCenterActivity
import com.jalbetia.laiyiju.act.moment.TopicDetailActivity
import com.jalbetia.laiyiju.pop.BottomPopup
import com.jalbetia.laiyiju.pop.SendGiftPopup
import com.jalbetia.laiyiju.pop.SharePopup
import com.jalbetia.laiyiju.view.LikeTextView
import com.jalbetia.laiyiju.vm.AppVM
import com.jalbetia.laiyiju.vm.FocusInfo
import com.jalbetia.laiyiju.vm.FriendApiVM
import com.jalbetia.laiyiju.vm.Moment
import com.jalbetia.laiyiju.vm.MomentVM
import com.jalbetia.laiyiju.vm.ReportType
import com.jalbetia.laiyiju.vm.ReportVM
import com.jalbetia.laiyiju.vm.SystemVM

/**
 * The scene value is compared with MomentVM.MomentDetailScene and MomentVM.ProfileScene during
 * bind, so changing it only affects rows bound after the change.
 */
class MomentAdapter(
    data: ArrayList<Moment>, var scene: String = "", var act: FragmentActivity,
    var friendApiVM: FriendApiVM, var momentVM: MomentVM, var reportVM: ReportVM
) : EasyAdapter<Moment>(data, R.layout.adapter_circle) {

    /**
     * Built on first access, which is the first observeState call in init, and shared by every
     * flow below, so the last title set before a request is the one the popup shows.
     */
    val loadingPopupView by lazy {
        XPopup.Builder(act).dismissOnTouchOutside(false)
            .asLoading("")
    }

    init {
        // On a successful delete, delMomentResult holds the deleted moment's id, and that id is
        // used to find the row to remove.
        loadingPopupView.observeState(act, momentVM.delMomentResult, onSuccess = {
            val index = momentVM.listData.value?.indexOfFirst { it.id == momentVM.delMomentResult.value } ?: -1
            if (index != -1) {
                momentVM.listData.value?.removeAt(index)
                notifyItemRemoved(index)
            }
        }, autoShowLoading = true)

        loadingPopupView.observeState(act, reportVM.reportResult, onSuccess = {
            ToastUtils.showShort("举报成功")
        }, autoShowLoading = true)

        // likeResult carries the id of the moment that was liked; the row is patched locally
        // instead of being reloaded, so a count of 3 becomes 4 and the icon switches to liked on
        // the next bind.
        momentVM.likeResult.observe(act) {
            val index = data.indexOfFirst { m -> m.id == it }
            if (index != -1) {
                data[index].like = true
                // A null count is treated as 0, so the first like on a moment with no count gives
                // 1.
                data[index].likeCnt = (data[index].likeCnt ?: 0) + 1
                notifyItemChanged(index)
            }
        }

        momentVM.unlikeResult.observe(act) {
            val index = data.indexOfFirst { m -> m.id == it }
            if (index != -1) {
                // The mirror of the like observer: a count of 4 becomes 3 and the flag is cleared,
                // and the row is then rebound.
                data[index].likeCnt = data[index].likeCnt!! - 1
                data[index].like = false
                notifyItemChanged(index)
            }
        }

        // The follow and unfollow results share updateFocusResult, because both carry the target
        // uid and its new status.
        loadingPopupView.observeState(act, friendApiVM.focusResult, onSuccess = {
            val result = friendApiVM.focusResult.value!!
            updateFocusResult(result)
        }, autoShowLoading = true)

        loadingPopupView.observeState(act, friendApiVM.unfocusResult, onSuccess = {
            val result = friendApiVM.unfocusResult.value!!
            updateFocusResult(result)
        }, autoShowLoading = true)
    }

    fun updateFocusResult(focusInfo: FocusInfo) {
        // Every row whose author uid equals nTagUid is updated, not just the first one, because
        // the same author can have several moments in the list.
        data.forEachIndexed { index, it ->
            if (it.userName?.uid == focusInfo.nTagUid) {
                it.currUserFocus = focusInfo.nStatus
                notifyItemChanged(index)
            }
        }
    }

    override fun bind(holder: ViewHolder, t: Moment, position: Int) {
        holder.getView<ImageView>(R.id.avatar).load(t.userName?.headImg, placeholder = R.mipmap.def_avatar, isCircle = true, isCrossFade = true)
        holder.getView<View>(R.id.llPeople).click {
            act.startActivity<PersonalCenterActivity>("uid" to "${t.userName?.uid}")
        }
        holder.getView<TextView>(R.id.name).text = t.userName?.getDisplayName().toString()
        // When userName is null, resource 0 is passed, which leaves the ImageView without a
        // drawable instead of showing a stale icon from a recycled row.
        holder.getView<ImageView>(R.id.ivSex).setImageResource(t.userName?.getSexIcon() ?: 0)
        holder.getView<ImageView>(R.id.ivMemberType).setImageResource(t.userName?.getMemberIcon() ?: 0)

        //like
        holder.getView<LikeTextView>(R.id.like).apply {
            text = t.likeCount
            // Number mode is on only for a positive count; a null count counts as 0.
            setNumMode((t.likeCnt ?: 0) > 0)
            sizeDrawable(
                AdaptScreenUtils.pt2Px(16f),
                if (t.like == true) R.mipmap.ic_liked else R.mipmap.ic_unlike
            )
            // The click reads t.like when tapped, but the icon and count change only after the
            // like or unlike result observer patches the row.
            click {
                if (t.like == true) {
                    momentVM.unlikeMoment(t.id!!)
                } else {
                    momentVM.likeMoment(t.id!!)
                }
            }
        }

        //share
        holder.getView<View>(R.id.share).click { showShare(t) }

        //comment
        holder.getView<TextView>(R.id.comment).text = t.commentCount
        holder.getView<LikeTextView>(R.id.comment).apply {
            setNumMode((t.commentCnt ?: 0) > 0)
        }
        // In the detail scene the comment button gets an empty click handler, which also replaces
        // any navigation handler a recycled holder may still carry.
        if (scene == MomentVM.MomentDetailScene) {
            holder.getView<View>(R.id.comment).click {

            }
        } else {
            holder.getView<View>(R.id.comment).click {
                act.startActivity<MomentDetailActivity>("id" to "${t.id}")
            }
        }


        //gift
        holder.getView<LikeTextView>(R.id.gift).apply {
            setNumMode((t.giftCnt ?: 0) > 0)
            text = t.giftCount
            click {
                XPopup.Builder(act).enableDrag(false).isDestroyOnDismiss(true)
                    .asCustom(SendGiftPopup(act, t.userName!!,t.id!!)).show()
            }
        }

        //关联
        if (scene == MomentVM.MomentDetailScene) {
            // The follow area is hidden when the author is the logged-in user; otherwise the
            // button shows displayFocusStatus.
            if (AppVM.userData.value?.id == t.userName?.uid) {
                holder.getView<View>(R.id.relation).gone()
                holder.getView<View>(R.id.tvFocus).gone()
            }
            else {
                holder.getView<View>(R.id.tvFocus).visible()
                holder.getView<TextView>(R.id.tvFocus).text = t.displayFocusStatus
                when (t.currUserFocus) {
                    // Statuses 1, 2 and 3 get the outlined white style with a no-op click; any
                    // other value, including null, gets the yellow style and a click that sends a
                    // follow request.
                    1, 2, 3 -> {
                        holder.getView<ShapeTextView>(R.id.tvFocus).apply {
                            mSolid = Color.WHITE
                            mStroke = Color.parseColor("#cccccc")
                            mStrokeWidth = AdaptScreenUtils.pt2Px(1f)
                            click {

                            }
                        }
                    }
                    else -> {
                        holder.getView<ShapeTextView>(R.id.tvFocus).apply {
                            mSolid = color(R.color.yellow)
                            mStrokeWidth = 0
                            click {
                                loadingPopupView.setTitle("正在关注")
                                // An unknown uid sends 0.
                                friendApiVM.focus(t.userName?.uid?:0)
                            }
                        }
                    }
                }
            }
        } else {
            holder.getView<View>(R.id.relation).gone()
            holder.getView<View>(R.id.tvFocus).gone()
        }


        //time
        holder.getView<TextView>(R.id.time).text = TimeUtils.getFriendlyTimeSpanByNow(t.publish)

        //content
        holder.getView<TextView>(R.id.content).text = t.content ?: ""

        //topic
        holder.getView<RecyclerView>(R.id.tagRv).apply {
            // This local data shadows the adapter's list inside this block.
            val data = t.snsTopic
            if (data.isNullOrEmpty()) gone()
            else {
                visible()
                // A new FlexboxLayoutManager is set on every bind, so tags wrap onto several
                // lines.
                layoutManager = FlexboxLayoutManager(context)
                bindData(data, R.layout.adapter_circle_tag) { holder, topic, _ ->
                    holder.getView<TextView>(R.id.tag).text = "#${topic.topicName}"
                    holder.itemView.click {
                        startActivity<TopicDetailActivity>("id" to "${topic.id}")
                    }
                }
            }
        }

        // grids
        holder.getView<NineGridImageView<String>>(R.id.nineGrid).apply {
            val urls = t.urls
            if (urls.isNullOrEmpty()) gone()
            else {
                visible()
                setup(urls, gap = AdaptScreenUtils.pt2Px(4f))
            }
        }

        //forward
        val forward = t.forwardMoment
        if (forward != null) {
            //forward content
            holder.getView<TextView>(R.id.forwardContent).apply {
                visible()
                // Cleared first because appendColorSpan and append add to the existing text, and a
                // recycled holder would otherwise keep the previous moment's forward text.
                text = ""
                // The forwarded author's name is colored and followed by a colon, then the
                // forwarded content is appended; for example an author named Lin gives "@Lin:" in
                // green.
                appendColorSpan("@${forward.userName?.getDisplayName()}:", Color.parseColor("#5EDFA3"))
                append(forward.content)
            }

            //forward topic
            holder.getView<RecyclerView>(R.id.forwardTagRv).apply {
                val data = forward.snsTopic
                if (data.isNullOrEmpty()) gone()
                else {
                    visible()
                    layoutManager = FlexboxLayoutManager(context)
                    bindData(data, R.layout.adapter_circle_tag) { holder, topic, _ ->
                        (holder.itemView as ShapeLinearLayout).setSolid(Color.WHITE)
                        holder.getView<TextView>(R.id.tag).text = "#${topic.topicName}"
                    }
                }
            }

            // forward grid
            holder.getView<NineGridImageView<String>>(R.id.forwardNineGrid).apply {
                val urls = forward.urls
                if (urls.isNullOrEmpty()) gone()
                else {
                    visible()
                    setup(urls, gap = AdaptScreenUtils.pt2Px(4f))
                }
            }
        } else {
            // All three forward views are hidden explicitly, since a recycled holder may have
            // shown them for a forwarded moment.
            holder.getView<View>(R.id.forwardContent).gone()
            holder.getView<View>(R.id.forwardTagRv).gone()
            holder.getView<View>(R.id.forwardNineGrid).gone()
        }

        //more
        holder.getView<View>(R.id.ivMore).click {
            // Outside the profile scene the more button reports the moment; in the profile scene
            // it offers only deletion.
            if (scene != MomentVM.ProfileScene) {
                val data = SystemVM.reportTypeData.value
                // Report categories are fetched on first use, and the popup opens once, when
                // reportTypeData first holds categories.
                if (data.isNullOrEmpty()) {
                    SystemVM.getReportCate()
                    SystemVM.reportTypeData.observe(act, object : Observer<ArrayList<ReportType>> {
                        override fun onChanged(types: ArrayList<ReportType>?) {
                            // Null or empty emissions are skipped while the observer stays
                            // attached, so it waits for a list that has categories.
                            if (types.isNullOrEmpty()) return
                            SystemVM.reportTypeData.removeObserver(this)
                            showReportPopup(t.id!!)
                        }
                    })
                } else showReportPopup(t.id!!)
            } else {
                XPopup.Builder(it.context)
                    .asCustom(BottomPopup(it.context, "选择操作", listOf("删除")) {
                        // The title is set before deleteMoment so the loading popup shown for
                        // delMomentResult reads the delete message.
                        loadingPopupView.setTitle("正在删除")
                        momentVM.deleteMoment(t.id!!)
                    }).show()
            }
        }

    }

    private fun showShare(t: Moment) {
        XPopup.Builder(act)
            .asCustom(SharePopup(act, t)).show()
    }

    /**
     * Requires SystemVM.reportTypeData to already hold a list, which the more-button click ensures
     * before calling this.
     */
    fun showReportPopup(momentId: Int) {
        val data = SystemVM.reportTypeData.value!!.map { it.name }
        XPopup.Builder(act)
            .asCustom(BottomPopup(act, "选择举报类型", data) {
                // The report request is posted on act 300 ms after the choice, and the loading
                // title is set just before the request.
                act.postDelay(300) {
                    loadingPopupView.setTitle("正在举报")
                    reportVM.report(momentId, data[it])
                }
            }).show()
    }


}
