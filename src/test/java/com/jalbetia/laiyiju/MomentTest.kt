package com.jalbetia.laiyiju

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.jalbetia.laiyiju.act.MainActivity
import com.jalbetia.laiyiju.act.im.ChatActivity
import com.jalbetia.laiyiju.act.im.SelectFriendsActivity
import com.jalbetia.laiyiju.act.moment.AddTopicActivity
import com.jalbetia.laiyiju.act.moment.LikeUserListActivity
import com.jalbetia.laiyiju.act.moment.MomentDetailActivity
import com.jalbetia.laiyiju.act.moment.PersonalCenterActivity
import com.jalbetia.laiyiju.act.moment.PubMomentActivity
import com.jalbetia.laiyiju.act.moment.ShareMomentToActivity
import com.jalbetia.laiyiju.act.moment.ShuiNengKanActivity
import com.jalbetia.laiyiju.vm.AppVM
import com.jalbetia.laiyiju.vm.MomentVM
import com.jalbetia.laiyiju.vm.SystemVM
import com.lxj.androidktx.share.Share
import com.lxj.androidktx.share.SharePlatform
import com.lxj.androidktx.livedata.StateLiveData
import com.lxj.androidktx.widget.EditLayout
import com.tencent.imsdk.v2.V2TIMFriendAddApplication
import com.tencent.imsdk.v2.V2TIMFriendApplicationResult
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMValueCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

fun phone() = "139" + (10000000..99999999).random()

fun uid() = AppVM.userData.value!!.id.toString()

/** Publishes [text] as the logged-in user through the app's MomentVM, seen by [seeLevel] (0 everyone, 2 only the user). */
fun post(text: String, seeLevel: Int = 0) = MomentVM().apply { pubMoment(text, seeLevel); waitUntil { pubMomentResult.state.value == StateLiveData.State.Success } }

/** The main screen on its find tab. */
fun find(): Activity = launch(MainActivity::class.java).also { it.findViewById<ViewPager>(R.id.mainPager).currentItem = 1 }

/** The list row (a RecyclerView child) that shows [text]. */
fun View.row(text: String): View {
    waitUntil { findText(text).isNotEmpty() }
    var v: View = findText(text).last()
    while (v.parent !is RecyclerView) v = v.parent as View
    return v
}

fun Activity.row(text: String) = window.decorView.row(text)

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
fun waitToast(s: String) = waitUntil { lastToast() == s }

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xxhdpi")
class MomentTest {
    @Before
    fun server() { TestServer.ensure(); SystemVM.checkOnline }

    /** Makes the logged-in IM user and [other] friends, as accepting an application does. */
    private fun befriend(other: String) {
        val me = V2TIMManager.getLoginUser()!!
        val fm = V2TIMManager.getFriendshipManager()
        fm.addFriend(V2TIMFriendAddApplication(other), null)
        V2TIMManager.login(other, "", null)
        fm.getFriendApplicationList(object : V2TIMValueCallback<V2TIMFriendApplicationResult> {
            override fun onSuccess(r: V2TIMFriendApplicationResult) = fm.acceptFriendApplication(r.friendApplicationList[0], 1, null).let {}
            override fun onError(code: Int, desc: String?) {}
        })
        idle()
        V2TIMManager.login(me, "", null)
        idle()
    }

    /** D1: the find tab shows friends' moments, then the square and the topic categories. */
    @Test
    fun feeds() {
        login("13800000001")
        val main = find()
        waitUntil { main.shows("今晚一起开黑") }
        assertFalse(main.shows("周末愉快"))
        main.tap("广场")
        waitUntil { main.shows("新出的五子棋") }
        main.tap("话题")
        waitUntil { main.shows("开黑组队") }
    }

    /** D1 paging: pulling up the feed loads its second page, also after a try that got no reply. */
    @Test
    fun feedPaging() {
        login(phone())
        // only the user sees them, so the square's first page stays as other tests expect
        repeat(21) { post("分页动态${it + 1}", 2) }
        val main = find()
        val rv = main.row("分页动态21").parent as RecyclerView
        waitUntil { rv.adapter!!.itemCount == 20 }
        var refresh = rv.parent
        while (refresh !is SmartRefreshLayout) refresh = refresh.parent
        offline {
            refresh.autoLoadMore()
            idle(1500)
        }
        refresh.autoLoadMore()
        waitUntil { rv.adapter!!.itemCount == 21 }
    }

    /** D4: text and a picked image are published, and the feed reloads with them. */
    @Test
    fun publishReloadsFeed() {
        login(phone())
        val main = find()
        main.tap("发布")
        val pub = launchNext(PubMomentActivity::class.java)
        assertFalse(pub.findViewById<View>(R.id.btnPub).isEnabled)
        pub.findViewById<RecyclerView>(R.id.uploader).getChildAt(0).performClick()
        val pick = shadowOf(pub).nextStartedActivityForResult
        val f = File(pub.cacheDir, "m.png")
        f.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(pub).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        assertTrue(pub.findViewById<View>(R.id.btnPub).isEnabled)
        pub.type(R.id.content, "第一条动态")
        pub.tap("发布")
        waitToast("发布成功")
        assertTrue(pub.isFinishing)
        val row = main.row("第一条动态")
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.nineGrid).visibility)
    }

    /** D5: hot and searched topics picked on their screen come back to the publish screen. */
    @Test
    fun chooseTopics() {
        login(phone())
        val pub = launch(PubMomentActivity::class.java)
        pub.click(R.id.llTopic)
        val add = launchNext(AddTopicActivity::class.java)
        waitUntil { add.shows("#开黑组队") }
        add.tap("#开黑组队")
        val search = add.findViewById<EditLayout>(R.id.editLayout).editText
        search.setText("日常")
        add.tap("搜索")
        add.row("日常分享").performClick()
        assertEquals("", search.text.toString())
        add.tap("确定")
        assertTrue(add.isFinishing)
        waitUntil { pub.shows("#开黑组队") && pub.shows("#日常分享") }
        pub.type(R.id.content, "带话题的动态")
        pub.tap("发布")
        waitToast("发布成功")
        val main = find()
        main.row("带话题的动态")
        assertTrue(main.shows("#日常分享"))
    }

    /** D5: confirming with no topic, or a search without match, tells the user and stays. */
    @Test
    fun chooseTopicsRules() {
        login(phone())
        val add = launch(AddTopicActivity::class.java)
        add.tap("确定")
        assertEquals("未选择话题", lastToast())
        assertFalse(add.isFinishing)
        add.findViewById<EditLayout>(R.id.editLayout).editText.setText("没有这个话题")
        add.tap("搜索")
        waitToast("暂无结果")
    }

    /** D6: the visibility chosen on its screen shows on the publish screen and is published. */
    @Test
    fun chooseVisibility() {
        login(phone())
        val pub = launch(PubMomentActivity::class.java)
        pub.click(R.id.llVisible)
        val see = launchNext(ShuiNengKanActivity::class.java)
        see.click(R.id.slSelf)
        see.tap("完成")
        waitUntil { pub.findViewById<TextView>(R.id.tvVisible).text == "仅自己可见" }
        pub.type(R.id.content, "只给自己看")
        pub.tap("发布")
        waitToast("发布成功")
        login(phone())
        val main = find()
        main.tap("广场")
        main.row("今晚一起开黑")
        assertFalse(main.shows("只给自己看"))
    }

    /** D7: friends picked to mention show as avatars on the publish screen. */
    @Test
    fun mentionFriends() {
        val friend = phone()
        login(friend)
        val friendId = uid()
        login(phone())
        befriend(friendId)
        val pub = launch(PubMomentActivity::class.java)
        pub.click(R.id.llAt)
        val sel = launchNext(SelectFriendsActivity::class.java)
        sel.row("用户" + friend.takeLast(4)).performClick()
        sel.tap("完成(1)")
        assertTrue(sel.isFinishing)
        waitUntil { pub.findViewById<RecyclerView>(R.id.rvAt).childCount == 1 }
    }

    /** D2: liking a moment in the feed shows the count, liking again takes it back. */
    @Test
    fun likeUnlike() {
        login(phone())
        post("点赞这条")
        val row = find().row("点赞这条")
        assertEquals("点赞", row.text(R.id.like))
        row.click(R.id.like)
        waitUntil { row.text(R.id.like) == "1" }
        row.click(R.id.like)
        waitUntil { row.text(R.id.like) == "点赞" }
    }

    /** D3, D14: comments (with the emoji panel's delete key), replies, all replies and likers on the moment's detail screen. */
    @Test
    fun detailCommentsRepliesLikers() {
        login(phone())
        post("评论这条")
        val row = find().row("评论这条")
        row.click(R.id.like)
        waitUntil { row.text(R.id.like) == "1" }
        row.click(R.id.comment)
        val detail = launchNext(MomentDetailActivity::class.java)
        waitUntil { detail.shows("评论这条") }
        detail.tap("发送")
        assertEquals(null, lastToast())
        // the emoji panel's delete key takes what is before the cursor
        detail.findViewById<EditText>(R.id.etComment).apply { setText("x沙发"); setSelection(1) }
        detail.click(R.id.ivEmoji)
        var del: View? = null
        waitUntil {
            // the banner's pages are grids, the first with its delete key at 27
            val pages = Im.all(detail.findViewById(R.id.bottom), RecyclerView::class.java).flatMap { p -> (0 until p.childCount).map { p.getChildAt(it) } }
            del = pages.filterIsInstance<RecyclerView>().firstNotNullOfOrNull { it.layoutManager?.findViewByPosition(27) }
            del != null
        }
        del!!.performClick(); idle()
        assertEquals("沙发", detail.findViewById<EditText>(R.id.etComment).text.toString())
        detail.tap("发送")
        waitToast("评论成功")
        val comment = detail.row("沙发")
        comment.click(R.id.reply)
        assertTrue(detail.findViewById<EditText>(R.id.etComment).hint.startsWith("回复 "))
        detail.type(R.id.etComment, "板凳")
        detail.tap("发送")
        waitToast("回复成功")
        waitUntil { detail.shows("板凳") }
        detail.finish()
        val again = launch(MomentDetailActivity::class.java, Intent().putExtra("id", detail.intent.getStringExtra("id")))
        waitUntil { again.shows("查看全部1条回复") }
        again.tap("查看全部1条回复")
        waitUntil { again.shows("全部回复") && again.window.decorView.findText("板凳").size == 2 }
        again.click(R.id.ivMoreLike)
        val likers = launchNext(LikeUserListActivity::class.java)
        waitUntil { likers.shows("点赞榜(1)") && likers.shows(AppVM.userData.value!!.sNickName!!) }
    }

    /** D4: reposting a moment from the share sheet publishes a moment that quotes it. */
    @Test
    fun repost() {
        login(phone())
        post("转发这条")
        val main = find()
        main.row("转发这条").click(R.id.share)
        main.row("蓝莓朋友圈").performClick()
        idle()
        val pub = launchNext(PubMomentActivity::class.java)
        assertTrue(pub.findViewById<TextView>(R.id.tvRefText).text.endsWith("：转发这条"))
        pub.type(R.id.content, "转发了")
        pub.tap("发布")
        waitToast("发布成功")
        waitUntil { main.row("转发了").text(R.id.forwardContent).endsWith(":转发这条") }
    }

    /** D8: a moment shared to a friend arrives in the chat as a card that opens the moment; outside platforms get a link. */
    @Test
    fun shareToFriend() {
        val friend = phone()
        login(friend)
        val friendId = uid()
        login(phone())
        befriend(friendId)
        post("分享这条")
        val main = find()
        main.row("分享这条").click(R.id.share)
        main.row("微信好友").performClick()
        idle()
        assertEquals(SharePlatform.WxFriend, Share.lastShare!![0])
        main.row("分享这条").click(R.id.share)
        main.row("蓝莓好友").performClick()
        idle()
        val to = launchNext(ShareMomentToActivity::class.java)
        to.findViewById<ViewPager>(R.id.pager).currentItem = 1
        idle()
        to.row("用户" + friend.takeLast(4)).performClick()
        idle()
        assertTrue(to.shows("发送给："))
        to.tap("发送")
        idle()
        val chat = launchNext(ChatActivity::class.java)
        waitUntil { chat.shows("分享这条") }
        chat.click(R.id.llMoment)
        waitUntil { launchNext(MomentDetailActivity::class.java).shows("分享这条") }
    }

    /** D9: a gift goes to the author; without enough gold the user is told, and recharge opens. */
    @Test
    fun sendGift() {
        login(phone())
        post("送我礼物")
        login("13800000001")
        val main = find()
        main.tap("广场")
        main.row("送我礼物").click(R.id.gift)
        assertTrue(main.shows("给 用户"))
        main.row("小红花").performClick()
        main.tap("赠送")
        waitToast("赠送成功")
        login(phone())
        val poor = find()
        poor.tap("广场")
        poor.row("送我礼物").click(R.id.gift)
        poor.row("小红花").performClick()
        poor.tap("赠送")
        assertEquals("金币不足，请先充值金币", lastToast())
        poor.tap("充值 >")
        assertTrue(poor.findViewById<View>(R.id.rechargeView).isShown)
    }

    /** D10: another's moment can be reported once; one's own is deleted from one's profile. */
    @Test
    fun reportAndDelete() {
        login(phone())
        post("举报这条")
        login(phone())
        val main = find()
        main.tap("广场")
        main.row("举报这条").click(R.id.ivMore)
        main.tap("广告营销")
        waitToast("举报成功")
        main.row("举报这条").click(R.id.ivMore)
        main.tap("广告营销")
        waitToast("您已举报过该动态")
        main.finish()
        post("我的动态")
        val mine = find()
        mine.row("我的动态").click(R.id.llPeople)
        val me = launchNext(PersonalCenterActivity::class.java)
        me.row("我的动态").click(R.id.ivMore)
        me.tap("删除")
        waitUntil { !me.shows("我的动态") }
    }
}
