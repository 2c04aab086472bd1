/*
 * Lets the user compose and publish a moment with text, up to nine picked images, topics,
 * mentioned friends and a visibility level, or repost an existing moment passed in the intent.
 * initView wires the buttons and lists, while the topic, visibility and friend screens report back
 * through LiveEventBus events observed in initData, which update topics, seeLevel and atInfo.
 * Picked images return through onActivityResult with request code 1. Publishing hands all of this
 * state to MomentVM.pubMoment, and a success result posts a PubMoment event and closes the screen.
 */
package com.jalbetia.laiyiju.act.moment

import android.annotation.SuppressLint
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import com.blankj.utilcode.util.ToastUtils
import com.google.android.flexbox.FlexboxLayoutManager
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.base.AdaptActivity
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.disable
import com.lxj.androidktx.core.enable
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.horizontal
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.visible
import com.lxj.androidktx.picker.ImagePicker
import com.lxj.xpopup.XPopup
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.global.EventAction
import com.jalbetia.laiyiju.pop.ConfirmPopup
import com.jalbetia.laiyiju.act.im.SelectFriendsActivity
import com.jalbetia.laiyiju.vm.AtUser
import com.jalbetia.laiyiju.vm.Moment
import com.jalbetia.laiyiju.vm.MomentVM
import com.jalbetia.laiyiju.vm.SnsTopic
import com.tencent.imsdk.v2.V2TIMFriendInfo
import kotlinx.android.synthetic.main.activity_pub_moment.*

class PubMomentActivity : AdaptActivity() {

    val momentVM by lazy { getVM(MomentVM::class.java) }
    // Visibility code sent with the moment; starts at 0 and is replaced by the SelectMomentVisible
    // event, which maps 0, 1 and 2 to labels.
    var seeLevel = 0
    val loadingPopupView by lazy { XPopup.Builder(this).dismissOnTouchOutside(false).asLoading(
        "正在发布") }
    // When present the screen reposts this moment: the uploader is hidden, a reference preview is
    // shown, and it is passed as the last argument of pubMoment.
    val moment by lazy { intent.getSerializableExtra("moment") as? Moment }
    val topic by lazy { intent.getSerializableExtra("topic") as? SnsTopic }
    // The same list is bound to rvTopics and sent to pubMoment, so every change to it must be
    // followed by notifyDataSetChanged.
    val topics = arrayListOf<SnsTopic>()
    // Replaced as a whole each time friends are selected.
    var atInfo = listOf<AtUser>()

    override fun getLayoutId(): Int = R.layout.activity_pub_moment

    @SuppressLint("SetTextI18n", "NotifyDataSetChanged")
    override fun initView() {
        // Starts disabled because text and images start empty; afterTextChanged and
        // onActivityResult re-apply the rule that at least text or one image enables it.
        btnPub.disable()
        cancel.click {
            // Only typed text triggers the confirmation; images alone close the screen directly.
            if (content.text.isNotEmpty()) {
                XPopup.Builder(this)
                    .asCustom(ConfirmPopup(this, "确定要取消发布吗？", onOkClick = { finish() })).show()
            } else {
                finish()
            }
        }
        content.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (content.text.isNullOrEmpty() && uploader.imagePaths.isEmpty()) {
                    btnPub.disable()
                } else {
                    btnPub.enable()
                }
            }
        })
        uploader.setAddButtonClickAction {
            // Limits the pick to the free slots, e.g. with 3 images already added the picker
            // allows 6, keeping the total at nine; request code 1 is matched in onActivityResult.
            ImagePicker.startPicker(this, 1, false, false, 9 - uploader.imagePaths.size)
        }
        llTopic.click {
            startActivity(Intent(this, AddTopicActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
        }
        llVisible.click {
            startActivity(Intent(this, ShuiNengKanActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
        }
        llAt.click {
            startActivity(Intent(this, SelectFriendsActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
        }
        btnPub.click {
            val momentContent = content.text.toString()
            // Repeats the enable rule, so an empty moment is not sent even if the click arrives.
            if (momentContent.isNullOrEmpty() && uploader.imagePaths.isEmpty()) {
                ToastUtils.showShort("内容不能为空")
                return@click
            }
            momentVM.pubMoment(momentContent, seeLevel, uploader.imagePaths, topics, atInfo, moment)
        }
        rvTopics.layoutManager = FlexboxLayoutManager(this)
        rvTopics.bindData(topics, R.layout.adapter_pub_moment_topic) { holder, t, position ->
            holder.getView<TextView>(R.id.topic).text = "#${t.name}"
            holder.getView<View>(R.id.del).click {
                // Removes by the position captured when the row was bound.
                topics.removeAt(position)
                rvTopics.adapter?.notifyDataSetChanged()
            }
        }
        // In repost mode the preview shows only the first url and the text as "@name：content".
        if (moment != null) {
            uploader.gone()
            llRef.visible()
            if (!moment!!.urls.isNullOrEmpty()) {
                ivRefImage.visible()
                ivRefImage.load(moment!!.urls!![0])
            }
            tvRefText.text = "@${moment!!.userName!!.getDisplayName()}：${moment!!.content}"
        }
        // Added after bindData so that the adapter exists for the refresh.
        if (topic != null) {
            topics.add(topic!!)
            rvTopics.adapter?.notifyDataSetChanged()
        }
    }

    override fun initData() {
        LiveEventBus.get<Any>(EventAction.SelectFriends).observe(this, Observer {
            // The payload is a list of V2TIMFriendInfo; it becomes AtUser(nickname, userID) for
            // publishing, while the raw list feeds the avatar row.
            atInfo = (it as ArrayList<V2TIMFriendInfo>).map {
                AtUser(it.userProfile.nickName, it.userID)
            }
            rvAt.horizontal().bindData(it, R.layout.adapter_moment_at_people) { holder, t, position ->
                (holder.itemView as ImageView)
                    .load(t.userProfile.faceUrl, R.mipmap.def_avatar, isCircle = true, isCrossFade = true)
            }
        })
        LiveEventBus.get<Any>(EventAction.SelectMomentVisible).observe(this, Observer {
            seeLevel = it as Int
            // An unknown code gives a blank label but is still kept in seeLevel.
            tvVisible.text = when (seeLevel) {
                0 -> "所有人可见"
                1 -> "仅好友可见"
                2 -> "仅自己可见"
                else -> ""
            }
        })
        LiveEventBus.get<Any>(EventAction.SelectMomentTopic).observe(this, Observer {
            (it as ArrayList<SnsTopic>).forEach {
                // Relies on SnsTopic equality, so a topic already present, such as the preselected
                // one, is not added twice.
                if (!topics.contains(it)) {
                    topics.add(it)
                }
            }
            rvTopics.adapter?.notifyDataSetChanged()
        })
        // The loading popup follows pubMomentResult; on success the PubMoment event is posted with
        // a null payload before finishing.
        loadingPopupView.observeState(this, momentVM.pubMomentResult, onSuccess = {
            ToastUtils.showShort("发布成功")
            LiveEventBus.get<Any>(EventAction.PubMoment).post(null)
            finish()
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // request code 1 is the image picker opened from the uploader
        if (requestCode == 1) {
            var res = ImagePicker.fetchResult(data)
            // A cancelled or empty pick adds nothing, but the button state is still recomputed
            // below.
            if (!res.isNullOrEmpty()) {
                uploader.addImages(res)
            }
            if (content.text.isNullOrEmpty() && uploader.imagePaths.isEmpty()) {
                btnPub.disable()
            } else {
                btnPub.enable()
            }
        }
    }

}
