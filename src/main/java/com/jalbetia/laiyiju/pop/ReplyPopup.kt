/*
 * Lists the replies to one comment in a bottom sheet, using a ReplyVM taken from the hosting
 * activity. onCreate gives the comment id to that view model and binds the RecyclerView to the
 * view model's own listData list with a row renderer. It then passes the activity, the list and
 * the SmartRefreshLayout to bindRecyclerView. The adapter and the view model share that one list
 * object.
 */
package com.jalbetia.laiyiju.pop

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.TimeUtils
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.core.visible
import com.lxj.xpopup.core.BottomPopupView
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.global.Const
import com.jalbetia.laiyiju.vm.ReplyVM
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class ReplyPopup(context: Context, var act: AppCompatActivity, var commentId: Int) : BottomPopupView(context) {

    /**
     * Resolved against act rather than the popup, and only on first access in onCreate.
     */
    val replyVM by lazy {
        act.getVM(ReplyVM::class.java)
    }

    override fun getImplLayoutId(): Int {
        return R.layout.popup_reply
    }

    override fun onCreate() {
        super.onCreate()
        // Written before any binding, so the view model already carries this popup's comment id.
        replyVM.commentId = commentId
        // listData.value must be non-null here, and its list becomes the adapter's data.
        findViewById<RecyclerView>(R.id.recyclerView).vertical()
            .divider(Const.ListDivider)
            .bindData(
                replyVM.listData.value!!,
                R.layout.adapter_comment_reply_all,
            ) { holder, t, position ->
                holder.getView<ImageView>(R.id.headImg).load(
                    t.replyUser?.headImg,
                    R.mipmap.def_avatar,
                    isCircle = true
                )
                holder.getView<TextView>(R.id.name).text = t.replyUser?.userNickname
                holder.getView<TextView>(R.id.content).text = t.content
                holder.getView<TextView>(R.id.time).text = TimeUtils.getFriendlyTimeSpanByNow(t.replyTime)
                // Both branches set visibility because rows are recycled. Setting only one side
                // would let a reused row keep showing or hiding the target name from an earlier
                // reply.
                if (t.beReplyUser != null) {
                    holder.getView<View>(R.id.temp).visible()
                    holder.getView<View>(R.id.name2).visible()
                    holder.getView<TextView>(R.id.name2).text = t.beReplyUser!!.userNickname
                } else {
                    holder.getView<View>(R.id.temp).gone()
                    holder.getView<View>(R.id.name2).gone()
                }
            }
        replyVM.bindRecyclerView(
            act,
            findViewById<RecyclerView>(R.id.recyclerView),
            findViewById<SmartRefreshLayout>(R.id.smartRefresh)
        )
    }
}
