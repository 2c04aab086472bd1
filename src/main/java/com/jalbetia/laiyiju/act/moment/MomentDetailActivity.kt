/*
 * Shows one moment in full: the post itself, up to seven avatars of users who liked it, and its
 * comment list with nested replies, plus an input bar for commenting or replying. initData loads
 * the moment by the intent's id, and only when that succeeds do setupMoment and the comment view
 * model's list binding run. The reply fields act as shared mode state: reply taps fill them, the
 * send button reads them, and the reply success handler clears them. The emoji panel in the bottom
 * container and the soft keyboard are kept from showing at the same time.
 */
package com.jalbetia.laiyiju.act.moment

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.core.*
import com.lxj.xpopup.XPopup
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.BaseTitleActivity
import com.jalbetia.laiyiju.adapter.MomentAdapter
import com.jalbetia.laiyiju.frag.im.EmojiFragment2
import com.jalbetia.laiyiju.global.Const
import com.jalbetia.laiyiju.global.Util
import com.jalbetia.laiyiju.pop.ReplyPopup
import com.jalbetia.laiyiju.vm.AppVM
import com.jalbetia.laiyiju.vm.CommentVM
import com.jalbetia.laiyiju.vm.FriendApiVM
import com.jalbetia.laiyiju.vm.Moment
import com.jalbetia.laiyiju.vm.MomentVM
import com.jalbetia.laiyiju.vm.Reply
import com.jalbetia.laiyiju.vm.ReplyDto
import com.jalbetia.laiyiju.vm.ReportVM
import com.jalbetia.laiyiju.vm.SimpleUserInfo
import kotlinx.android.synthetic.main.activity_moment_detail.*
import java.util.Date

//Scene: MomentDetailScene
class MomentDetailActivity : BaseTitleActivity() {
    val commentVM by lazy { getVM(CommentVM::class.java) }

    val momentVM by lazy { getVM(MomentVM::class.java) }
    val friendApiVM by lazy { getVM(FriendApiVM::class.java) }
    val reportVM by lazy { getVM(ReportVM::class.java) }


    /**
     * Stays null until the detail request succeeds; setupMoment and the send button's comment path
     * depend on it.
     */
    var moment: Moment? = null
    /**
     * Read once from the intent extra "id" and reused for every detail, comment and reply request.
     */
    val momentId by lazy { intent.getStringExtra("id") }

    /**
     * When non-null, the input bar is in reply mode and sending posts a reply instead of a
     * top-level comment.
     */
    var replyDto: ReplyDto? = null
    /**
     * Set only when replying to an existing reply, so the optimistically inserted reply can show
     * whom it answers.
     */
    var beReplyUser: SimpleUserInfo? = null

    val loadingPopupView by lazy { XPopup.Builder(this).dismissOnTouchOutside(false).asLoading() }

    override fun getBodyLayout(): Int  = R.layout.activity_moment_detail
    override fun initView() {
        super.initView()
        KeyboardUtils.fixAndroidBug5497(this)

        setupTitleBar("动态详情")

        // Blank or whitespace-only input is ignored; otherwise replyDto decides between reply and
        // comment.
        btnSend.click {
            val content = etComment.text.toString().trim()
            if (content.isEmpty()) return@click

            loadingPopupView.setTitle(if(replyDto != null) "正在回复" else "正在评论")

            if (replyDto != null) {
                replyDto!!.content = content
                commentVM.reply(replyDto!!)
            }else{
                // A new comment is addressed to the moment's author uid.
                commentVM.comment(content, momentId, moment!!.userName!!.uid!!)
            }
        }

        replace(R.id.bottom, EmojiFragment2())

        // Opening the panel hides the keyboard first and shows the panel 150 ms later, so the two
        // are not on screen together while the keyboard animates out.
        ivEmoji.click {
            if(bottom.isGone()) {
                KeyboardUtils.hideSoftInput(this)
                postDelay(150){
                    bottom.visible()
                }
            }else{
                bottom.gone()
            }
        }
        // A positive keyboard height means the keyboard opened, so the emoji panel is closed to
        // make room.
        KeyboardUtils.registerSoftInputChangedListener(this) {
            if(it > 0){
                bottom.gone()
            }
        }

        // Emoji picked in EmojiFragment2 arrive through the event bus and are inserted into the
        // comment box.
        LiveEventBus.get<String>(EmojiFragment2.InputEmoji)
            .observe(this){
                Util.processEmoji(etComment, it)
            }
    }

    fun setupMoment() {
        // Called only from the detail success handler, but still guards against a missing moment.
        if(moment == null) return
        rvOne.itemAnimator = null
        // The moment is shown through the shared MomentAdapter as a one-item list in the detail
        // scene.
        rvOne.vertical().adapter = MomentAdapter(arrayListOf(moment!!), MomentVM.MomentDetailScene, this, friendApiVM, momentVM, reportVM)

        if(!moment?.likeUser.isNullOrEmpty()){
            llLikeUsers.visible()
            var users: List<SimpleUserInfo> = moment?.likeUser!!
            // At most seven avatars are shown; with 10 likes, only the first 7 appear, and
            // ivMoreLike opens the full list.
            if(users.size > 7){
                users = users.subList(0,7)
            }
            rvLikeUsers.itemAnimator = null
            rvLikeUsers.horizontal().bindData(users, R.layout.adapter_moment_like_avatar){ holder, item, position ->
                val ivAvatar = holder.itemView as ImageView
                ivAvatar.load(item.headImg, R.mipmap.def_avatar, isCircle = true, isCrossFade = true)
                ivAvatar.click {
                    ivAvatar.startActivity<PersonalCenterActivity>("uid" to item.uid.toString())
                }
            }
            ivMoreLike.click {
                startActivity<LikeUserListActivity>("momentId" to momentId)
            }
        }

        recyclerView.itemAnimator = null
        // The adapter is bound to the view model's own list object, which is why the reply success
        // handler can change that list in place and then only notify the changed row.
        recyclerView.vertical().divider(Const.ListDivider)
            .bindData(commentVM.listData.value!!, R.layout.adapter_moment_comment){ holder, item, position ->
                holder.getView<ImageView>(R.id.ivAvatar).load(item.commentUser?.headImg, R.mipmap.def_avatar, isCircle = true)
                holder.getView<TextView>(R.id.tvName).setText(item.commentUser?.userNickname)
                Util.parseEmoji(holder.getView(R.id.content), item.comment)

                holder.getView<View>(R.id.reply).click {
                    // Replying to a comment targets only the comment and moment, with no
                    // replied-to user.
                    replyDto = ReplyDto(nComment = item.id.toString(), nMoment = momentId!!)
                    etComment.setHint("回复 ${item.commentUser?.userNickname}:")
                }
                holder.getView<TextView>(R.id.time).setText(TimeUtils.getFriendlyTimeSpanByNow(item.publishTime))
                holder.getView<ImageView>(R.id.vipTag).setImageResource(item.commentUser?.getMemberIcon()?:0)

                //查看全部回复
                val tvExpand = holder.getView<TextView>(R.id.tvExpand)
                // The expand link is hidden only when the reply count is exactly 0; a null count
                // still shows it.
                if(item.replayCnt == null || item.replayCnt!! != 0){
                    tvExpand.visible()
                }else{
                    tvExpand.gone()
                }
                tvExpand.setText("查看全部${item.replayCnt}条回复")
                tvExpand.click {
                    XPopup.Builder(this).enableDrag(false)
                        .asCustom(ReplyPopup(this, this, item.id))
                        .show()
                }

                //回复列表
                val rvReply = holder.getView<RecyclerView>(R.id.rvReply)
                // An empty reply list hides the nested RecyclerView, yet an empty list is still
                // bound so a recycled row does not keep the previous comment's replies.
                if(item.replies.isNullOrEmpty()){
                    rvReply.gone()
                }else{
                    rvReply.visible()
                }
                rvReply.vertical().bindData(item.replies ?: arrayListOf(), R.layout.adapter_moment_comment_reply){holder2, item2, pos2 ->
                    holder2.getView<ImageView>(R.id.ivAvatar).load(item2.replyUser?.headImg, R.mipmap.def_avatar, isCircle = true)
                    holder2.getView<TextView>(R.id.tvName).setText(item2.replyUser?.userNickname)
                    holder2.getView<TextView>(R.id.content).setText(item2.content)
                    holder2.getView<TextView>(R.id.time).setText(TimeUtils.getFriendlyTimeSpanByNow(item2.replyTime))
                    holder2.getView<View>(R.id.reply).click {
                        beReplyUser = item2.replyUser
                        // Replying to a reply passes the replier's uid along with the parent
                        // comment id, so the new reply stays in the same thread.
                        replyDto = ReplyDto(item2.replyUser!!.uid!!, item.id.toString(), momentId)
                        etComment.setHint("回复 ${item2.replyUser?.userNickname}:")
                    }
                    // The "reply to name" part is shown only when this reply answers another user.
                    if (item2.beReplyUser != null){
                        holder2.getView<View>(R.id.temp).visible()
                        holder2.getView<View>(R.id.name2).visible()
                        holder2.getView<TextView>(R.id.name2).setText(item2.beReplyUser!!.userNickname)
                    }else{
                        holder2.getView<View>(R.id.temp).gone()
                        holder2.getView<View>(R.id.name2).gone()
                    }
                }
        }
    }

    override fun initData() {
        // The state layout's retry button sends the detail request again.
        sl.config(retry = {
            momentVM.getMomentDetail(momentId)
        })
        sl.observeState(this, momentVM.momentDetail, onSuccess = {
            moment = momentVM.momentDetail.value
            setupMoment()
            commentVM.momentId = momentId
            commentVM.bindRecyclerView(this, recyclerView, smartRefresh, stateLayout, false, onDataUpdate = {
                smartRefresh.setEnableRefresh(false) //禁用下拉刷新功能
            })
        })
        momentVM.getMomentDetail(momentId)

        // After a new comment, the whole comment list is reloaded.
        loadingPopupView.observeState(this, commentVM.commentResult, onSuccess = {
            commentVM.refresh()
            ToastUtils.showShort("评论成功")
            etComment.setText("")
        })
        // After a reply, no reload happens: the reply is put at the top of its parent comment's
        // replies, then reply mode is reset.
        loadingPopupView.observeState(this, commentVM.replyResult, onSuccess = {
            ToastUtils.showShort("回复成功")
            etComment.setText("")
            if (replyDto != null) {
                val all = commentVM.listData.value!!
                // Comment ids are compared as strings because ReplyDto holds the comment id as
                // text; if the comment is no longer in the list, nothing is inserted.
                val index = all.indexOfFirst { it.id.toString() == replyDto!!.nComment }
                if (index == -1) return@observeState

                val item = all[index]
                val replies = item.replies ?: ArrayList<Reply>().also { item.replies = it }
                // The local reply uses the current user as author and the current time, so it
                // appears right away.
                replies.add(0, Reply(replyDto!!.content, 0, replyDto!!.nComment, replyDto!!.nMoment, Date(), beReplyUser, AppVM.userData.value?.toSimpleUserInfo()))
                recyclerView.adapter?.notifyItemChanged(index)
                replyDto = null
                beReplyUser = null
                etComment.setHint("说点什么吧…")
            }
        })
    }

    override fun onBackPressed() {
        // Back closes the emoji panel first and leaves the screen only when the panel is already
        // hidden.
        if(bottom.isVisible()){
            bottom.gone()
        }else{
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the keyboard listener registered in initView.
        KeyboardUtils.unregisterSoftInputChangedListener(window)
    }

}
