/*
 * Drives the topic screens end to end under Robolectric against the local stubs/server: each test
 * logs in, opens a screen, taps through it and checks what the server's answers produce. The setup
 * makes sure the server is running before every test, so that login's SMS-code exchange has a
 * backend. Steps that reach the server are followed by waitUntil rather than plain asserts,
 * because replies come back on background threads and only show once the main looper has run.
 * Screens opened by a tap are taken with launchNext, which fails unless the app asked for exactly
 * that activity.
 */
package com.jalbetia.laiyiju

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.jalbetia.laiyiju.act.MainActivity
import com.jalbetia.laiyiju.act.moment.MoreHotTopicActivity
import com.jalbetia.laiyiju.act.moment.PubMomentActivity
import com.jalbetia.laiyiju.act.moment.TopicDetailActivity
import com.jalbetia.laiyiju.vm.SystemVM
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xxhdpi")
class TopicTest {
    @Before
    fun server() { TestServer.ensure(); SystemVM.checkOnline }

    /** D11: a topic joined on its category page shows under 参与 (empty at first), where it can be left again. */
    @Test
    fun topicSquare() {
        login(phone())
        val main = find()
        main.tap("话题")
        val pager = main.findViewById<ViewPager>(R.id.pager)
        waitUntil { pager.findText("暂无数据").isNotEmpty() }
        pager.currentItem = 2
        assertFalse(main.row("#日常分享#").findViewById<View>(R.id.tvOrder).isShown)
        main.row("#日常分享#").click(R.id.btn)
        // The button turning to 已加入 shows that the server accepted the join.
        waitUntil { main.row("#日常分享#").text(R.id.btn) == "已加入" }
        pager.currentItem = 0
        val joined = pager.getChildAt(0)
        // On the joined page the same topic's button reads 退出, and clicking it leaves the topic,
        // so the page falls back to 暂无数据.
        waitUntil { joined.row("#日常分享#").text(R.id.btn) == "退出" }
        joined.row("#日常分享#").click(R.id.btn)
        waitUntil { pager.findText("暂无数据").isNotEmpty() }
    }

    /** D12: 更多 beside the home page's topics lists the hot topics, ranked, which open their detail. */
    @Test
    fun hotTopics() {
        login(phone())
        val main = launch(MainActivity::class.java)
        main.click(R.id.tvMoreTopic)
        val hot = launchNext(MoreHotTopicActivity::class.java)
        hot.row("#交个朋友#")
        // The first row of the list must carry rank 1, so the ranking counts from the top.
        assertEquals("1", hot.findViewById<RecyclerView>(R.id.rv).getChildAt(0).text(R.id.tvOrder))
        hot.row("#开黑组队#").performClick()
        waitUntil { launchNext(TopicDetailActivity::class.java).shows("找队友一起玩") }
    }

    /** D13: the topic's detail lists its moments, joins and leaves, and publishes into the topic. */
    @Test
    fun topicDetail() {
        login(phone())
        // The topic is chosen by the string extra "id"; topic 1 is the one titled #开黑组队#.
        val detail = launch(TopicDetailActivity::class.java, Intent().putExtra("id", "1"))
        waitUntil { detail.shows("#开黑组队#") }
        detail.row("今晚一起开黑")
        detail.tap("+ 加入")
        waitUntil { detail.shows("退出") }
        detail.tap("退出")
        // Leaving asks for confirmation, so the button goes back to + 加入 only after 确定 is tapped.
        detail.tap("确定")
        waitUntil { detail.shows("+ 加入") }
        detail.tap("参与话题")
        val pub = launchNext(PubMomentActivity::class.java)
        // The publish screen opens with the topic's tag already filled in.
        assertTrue(pub.shows("#开黑组队"))
        pub.type(R.id.content, "话题里发一条")
        pub.tap("发布")
        waitToast("发布成功")
        detail.finish()
        // Each try launches a fresh detail screen, which loads its moments from the server again,
        // until the newly published one is listed.
        waitUntil { launch(TopicDetailActivity::class.java, Intent().putExtra("id", "1")).shows("话题里发一条") }
    }
}
