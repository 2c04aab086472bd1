/*
 * Shared helpers and Robolectric tests for the app's instant messaging screens: conversations,
 * friends and applications, one-to-one and group chat, and group management. Im.user logs a phone
 * number into the app and waits for the IM login to follow, so the last user() call decides which
 * account "me" is. Tests therefore create the other parties first. asUser briefly logs the
 * in-process IM SDK in as another id and back, to play the other side of a conversation.
 * Activities started through open or next are kept in opened and torn down after each test by
 * closeAll. The tests then wait on visible texts and toasts.
 */
package com.jalbetia.laiyiju

import android.app.Activity
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalbetia.laiyiju.act.MainActivity
import com.jalbetia.laiyiju.act.im.*
import com.jalbetia.laiyiju.vm.AppVM
import com.jalbetia.laiyiju.vm.NotifyConfig
import com.jalbetia.laiyiju.vm.NotifyConfigVM
import com.jalbetia.laiyiju.vm.im.GroupVM
import com.jalbetia.laiyiju.vm.im.ImVM
import com.jalbetia.laiyiju.vm.im.TopConversationVM
import com.lxj.androidktx.share.Share
import com.tencent.imsdk.v2.*
import com.jalbetia.laiyiju.frag.im.EmojiFragment
import com.jaeger.ninegridimageview.NineGridImageView
import com.lxj.androidktx.widget.EditLayout
import com.lxj.androidktx.widget.TabBar
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.junit.After
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import com.jalbetia.laiyiju.vm.SystemVM
import java.io.File

/** IM users made through the app's login; another user acts by logging the in-process IM in as them. */
object Im {
    /**
     * Read on each access, so it always returns the current test's application.
     */
    val app get() = RuntimeEnvironment.getApplication()

    fun user(phone: String): String {
        login(phone)
        // The server user id becomes the IM id, and the wait below ties the two logins together.
        val id = AppVM.userData.value!!.id.toString()
        waitUntil { ImVM.myId() == id }
        // no message sound: the host has no media player
        NotifyConfigVM.notifyConfig.value = NotifyConfig(nSound = -1)
        // t starts at 0, so the first pass saves and fetches at once. After that it retries at
        // most once a second until the server returns sound 0.
        var t = 0L
        waitUntil {
            if (System.currentTimeMillis() - t > 1000) { t = System.currentTimeMillis(); NotifyConfigVM.saveNotifyConfig(sound = 0); NotifyConfigVM.getNotifyConfig() }
            NotifyConfigVM.notifyConfig.value?.nSound == 0
        }
        return id
    }

    /**
     * "13640000101" gives "用户0101". The tests expect this as the default nickname of an app user.
     */
    fun name(phone: String) = "用户" + phone.takeLast(4)

    /** Acts as [id]; with [live] what it does reaches this device's listeners once it is logged in again, as if it had come over the network. */
    fun asUser(id: String, live: Boolean = false, f: () -> Unit) {
        // Remembers the logged-in id, so the SDK is back on it after f. The empty sig and null
        // callbacks mean login errors are not seen.
        val me = ImVM.myId()
        V2TIMManager.login(id, "", null)
        f()
        // Without live, the work f posted runs while still logged in as id, so it settles before
        // switching back.
        if (!live) idle()
        V2TIMManager.login(me, "", null)
    }

    /**
     * One-to-one messages pass to as the user id; group messages pass it as the group id. Priority
     * 0, not online-only, no push info, and no callback.
     */
    fun say(to: String, text: String, group: Boolean = false) = V2TIMManager.getMessageManager().sendMessage(
        V2TIMManager.getMessageManager().createTextMessage(text), if (group) null else to, if (group) to else null, 0, false, null, null)

    /** [b] asks [a] (logged in) to be friends and [a] accepts through the IM. */
    fun befriend(a: String, b: String) {
        // b sends the application while the current user, a, is logged out, so a fetches it below.
        asUser(b) { V2TIMManager.getFriendshipManager().addFriend(V2TIMFriendAddApplication(a), null) }
        var app: V2TIMFriendApplication? = null
        V2TIMManager.getFriendshipManager().getFriendApplicationList(object : V2TIMValueCallback<V2TIMFriendApplicationResult> {
            // first throws if b's application is missing. onError leaves app null, so the wait
            // below never passes.
            override fun onSuccess(r: V2TIMFriendApplicationResult) { app = r.friendApplicationList.first { it.userID == b } }
            override fun onError(code: Int, desc: String?) {}
        })
        waitUntil { app != null }
        // Accepts as the current user, then idles so the friendship is in place before the test
        // goes on.
        V2TIMManager.getFriendshipManager().acceptFriendApplication(app!!, 1, null)
        idle()
    }

    /** An IM-only user named [nick]. */
    fun imUser(nick: String): String {
        // "E2丁" gives "im_E2丁". Logging in under this id and setting the nickname is all that
        // makes the user.
        val id = "im_$nick"
        asUser(id) { V2TIMManager.setSelfInfo(V2TIMUserFullInfo().also { it.nickName = nick }, null) }
        return id
    }

    fun group(name: String, vararg members: String): String {
        var id: String? = null
        // The current user creates the group and owns it. The listed members are added at
        // creation.
        V2TIMManager.getGroupManager().createGroup(V2TIMGroupInfo().also { it.groupName = name; it.groupType = V2TIMManager.GROUP_TYPE_WORK },
            members.map { m -> V2TIMCreateGroupMemberInfo().also { it.userID = m } }, object : V2TIMValueCallback<String> {
                override fun onSuccess(t: String) { id = t }
                override fun onError(code: Int, desc: String?) {}
            })
        waitUntil { id != null }
        return id!!
    }

    /**
     * Kept in start order, so closeAll can tear down in reverse.
     */
    private val opened = ArrayList<ActivityController<out Activity>>()

    /** Starts [cls] like the harness's launch, keeping it to be destroyed by [closeAll]. */
    fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).also { opened.add(it) }.setup().get().also { idle() }

    /** Starts the activity the app last asked to start, asserting its class. */
    fun <T : Activity> next(cls: Class<T>): T {
        // Robolectric removes the intent from its queue. When nothing was started, i is null and
        // the assertion fails on a null class name.
        val i = shadowOf(app).nextStartedActivity
        assertEquals(cls.name, i?.component?.className)
        return open(cls, i)
    }

    /**
     * Matches by identity. first() throws for an activity that was not started through open or
     * next.
     */
    fun close(a: Activity) = opened.first { it.get() === a }.let { opened.remove(it); it.pause().stop().destroy(); idle() }

    /** Destroys what [open] started; each step on its own, so a screen left broken by a failed test is still destroyed. */
    fun closeAll() { opened.reversed().forEach { c -> listOf({ c.pause() }, { c.stop() }, { c.destroy() }).forEach { runCatching(it) } }; opened.clear() }

    /**
     * The default index 2 is the tab the conversation tests read from.
     */
    fun main(tab: Int = 2) = open(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("index", tab))

    fun chat(id: String, c2c: Boolean = true) =
        open(ChatActivity::class.java, Intent(app, ChatActivity::class.java).putExtra("targetId", id).putExtra("isC2C", c2c))

    /** The list row (a RecyclerView child) that shows [text]. */
    fun Activity.row(text: String): View {
        // Climbs to the child whose parent is a RecyclerView, so row views can be found within the
        // item. The cast fails if the text is not in a list.
        var v: View = window.decorView.findText(text).first()
        while (v.parent !is RecyclerView) v = v.parent as View
        return v
    }

    fun <T : View> Activity.v(id: Int): T = findViewById(id)

    /**
     * Puts the cursor at the end, as typing would leave it.
     */
    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).run { setText(text); setSelection(text.length) }

    fun Activity.longPress(text: String) { window.decorView.findText(text).first().performLongClick(); idle() }

    /**
     * Depth-first, and it does not look inside a matching view. Unlike firstOf, it ignores
     * visibility.
     */
    fun <T : View> all(v: View, c: Class<T>): List<T> =
        if (c.isInstance(v)) listOf(c.cast(v)!!) else if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it), c) } else listOf()

    /**
     * Counts every adapter item, not only the rows laid out on screen.
     */
    fun items(a: Activity, id: Int = R.id.rvChat) = a.findViewById<RecyclerView>(id).adapter!!.itemCount
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xxhdpi")
class ImTest {
    @Before
    fun server() {
        TestServer.ensure()
        // Reading the property is enough to initialize the SystemVM object before the app uses it.
        SystemVM.checkOnline
        NotifyConfigVM.getNotifyConfig()
    }

    @After
    fun close() = Im.closeAll()

    /** E1: another user's message shows in 消息 with its unread count; tapping opens the chat, which reads it; long press pins and deletes. */
    @Test
    fun conversationList() = with(Im) {
        // a is created last, so a stays logged in; b speaks through asUser.
        val b = user("13640000101")
        val a = user("13640000102")
        // Sent before the main screen opens, so the list loads the message instead of being told
        // of it live.
        asUser(b) { say(a, "在吗") }
        val main = main()
        waitUntil { main.shows("在吗") }
        assertEquals("1", main.row("在吗").findViewById<TextView>(R.id.tvUnread).text)
        assertTrue(main.row("在吗").findText(name("13640000101")).isNotEmpty())
        main.row("在吗").performClick()
        val chat = next(ChatActivity::class.java)
        waitUntil { chat.shows("在吗") && chat.shows(name("13640000101")) }
        waitUntil { main.row("在吗").findViewById<View>(R.id.tvUnread).visibility != View.VISIBLE }
        main.row("在吗").performLongClick(); idle()
        main.tap("置顶")
        // The conversation id is "c2c_" followed by the other user's id.
        waitUntil { TopConversationVM.isTop("c2c_$b") }
        main.row("在吗").performLongClick(); idle()
        main.tap("删除会话")
        waitUntil { !main.shows("在吗") }
    }

    /** E1: messages arriving while 消息 is open count on their rows and the tab; reading one chat clears its row and its part of the tab. */
    @Test
    fun conversationListReadWhileOpen() = with(Im) {
        val b = user("13640000111")
        val c = user("13640000112")
        val a = user("13640000113")
        val main = main()
        // live keeps these messages in the SDK's queue until a is back, so they reach the open
        // list as incoming events.
        asUser(b, true) { say(a, "B第一条"); say(a, "B第二条") }
        asUser(c, true) { say(a, "C第一条") }
        val tab = main.v<TextView>(R.id.tvMsgUnread)
        // 3 is the sum of the rows, 2 from B and 1 from C.
        waitUntil { main.shows("B第二条") && main.shows("C第一条") && tab.text == "3" }
        assertEquals("2", main.row("B第二条").findViewById<TextView>(R.id.tvUnread).text)
        assertEquals("1", main.row("C第一条").findViewById<TextView>(R.id.tvUnread).text)
        main.row("B第二条").performClick()
        val chat = next(ChatActivity::class.java)
        waitUntil { chat.shows("B第一条") && chat.shows("B第二条") }
        // Only C's one unread message is left on the tab.
        waitUntil { main.row("B第二条").findViewById<View>(R.id.tvUnread).visibility == View.GONE && tab.text == "1" }
    }

    /** E2: friends are listed by name and filtered, a friend added since included; a tap opens the chat. */
    @Test
    fun friendList() = with(Im) {
        val b = user("13640000201")
        val c = user("13640000202")
        val a = user("13640000203")
        befriend(a, b); befriend(a, c)
        val main = main()
        main.tap("好友")
        waitUntil { main.shows(name("13640000201")) && main.shows(name("13640000202")) }
        val search = main.findViewById<com.lxj.androidktx.widget.EditLayout>(R.id.elSearch).editText
        // "0202" matches the digits in 用户0202, so 用户0201 is filtered out.
        search.setText("0202"); idle()
        assertFalse(main.shows(name("13640000201")))
        search.setText(""); idle()
        // The friend is added while the list is open; the list must pick up the change without
        // reopening.
        befriend(a, imUser("E2丁"))
        waitUntil { main.shows("E2丁") }
        search.setText("E2丁"); idle()
        val rows = main.v<RecyclerView>(R.id.rvFriends)
        // Searched inside the list only, because the search box itself shows "E2丁".
        assertTrue(rows.findText("E2丁").isNotEmpty() && rows.findText(name("13640000202")).isEmpty())
        search.setText(""); idle()
        main.row(name("13640000201")).performClick()
        val chat = next(ChatActivity::class.java)
        assertEquals(b, chat.intent.getStringExtra("targetId"))
        waitUntil { chat.titleView.text == name("13640000201") }
    }

    /** E3: the + menu shows my QR card (saved, shared with the invite link); a scanned add-friend code sends an application. */
    @Test
    fun addFriendQrAndScan() = with(Im) {
        val b = user("13640000301")
        val a = user("13640000302")
        val main = main()
        main.click(R.id.btnAdd)
        main.tap("我的二维码")
        waitUntil { main.shows(name("13640000302")) && main.shows("1级") }
        main.click(R.id.ivSave)
        assertEquals("保存成功", lastToast())
        main.click(R.id.btnAdd)
        main.tap("我的二维码")
        idle(500)
        // Cleared, so that the wait below only passes on this share.
        Share.lastShare = null
        main.click(R.id.ivShare)
        main.row("微信好友").performClick()
        waitUntil { Share.lastShare != null }
        // The second shared value is the invite link, which must carry the current user's id.
        assertTrue(Share.lastShare!![1].toString().endsWith("action=addFriend&uid=$a"))
        main.click(R.id.btnAdd)
        main.tap("扫一扫")
        idle(500)
        val scan = shadowOf(main).nextStartedActivityForResult
        // Plays the scanner's reply, carrying b's add-friend link in the SCAN_RESULT extra.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", "http://h5.example/static/invite.html?action=addFriend&uid=$b"))
        waitUntil { lastToast() == "已发送好友申请" }
        var got = 0
        asUser(b) {
            V2TIMManager.getFriendshipManager().getFriendApplicationList(object : V2TIMValueCallback<V2TIMFriendApplicationResult> {
                // As b, exactly one unread application proves the scan sent one request.
                override fun onSuccess(r: V2TIMFriendApplicationResult) { got = r.unreadCount }
                override fun onError(code: Int, desc: String?) {}
            })
        }
        waitUntil { got == 1 }
    }

    /** E4: applications show under 好友申请 with their count; 同意 adds the friend to the list, 拒绝 drops the other. */
    @Test
    fun friendRequests() = with(Im) {
        val b = user("13640000401")
        val c = user("13640000402")
        val a = user("13640000403")
        // Sent live, so a receives both applications as events, each with its own wording.
        asUser(b, true) { V2TIMManager.getFriendshipManager().addFriend(V2TIMFriendAddApplication(a).also { it.addWording = "我是B" }, null) }
        asUser(c, true) { V2TIMManager.getFriendshipManager().addFriend(V2TIMFriendAddApplication(a).also { it.addWording = "我是C" }, null) }
        val main = main()
        main.tap("好友")
        waitUntil { main.shows("好友申请(2)") }
        main.tap("好友申请(2)")
        val apply = next(FriendApplicationActivity::class.java)
        waitUntil { apply.shows("我是B") && apply.shows("我是C") }
        // Agree and refuse are found inside each application's own row.
        apply.row("我是B").findViewById<View>(R.id.agree).performClick()
        waitUntil { !apply.shows("我是B") }
        apply.row("我是C").findViewById<View>(R.id.refuse).performClick()
        waitUntil { apply.shows("暂无好友申请") }
        // A gone "好友申请(" prefix means no count is shown any more.
        waitUntil { main.shows(name("13640000401")) && !main.shows("好友申请(") }
        assertFalse(main.shows(name("13640000402")))
    }

    /** E5: text with an emoji, quote, copy, delete and revoke (within two minutes) in a one-to-one chat; the other side gets the text. */
    @Test
    fun chatTextQuoteCopyDeleteRevoke() = with(Im) {
        val b = user("13640000501")
        val a = user("13640000502")
        val chat = chat(b)
        waitUntil { chat.titleView.text == name("13640000501") }
        // A message of only spaces is not sent, so the list stays empty.
        chat.type(R.id.etContent, "   ")
        chat.click(R.id.btnSend)
        assertEquals(0, items(chat))
        chat.type(R.id.etContent, "早上好")
        chat.click(R.id.ivEmoji)
        // The picker is looked up among the fragments; its first item appends [微笑].
        val emoji = chat.supportFragmentManager.fragments.first { it is EmojiFragment }.requireView().findViewById<RecyclerView>(R.id.rv)
        emoji.getChildAt(0).performClick(); idle()
        assertEquals("早上好[微笑]", chat.v<EditText>(R.id.etContent).text.toString())
        chat.click(R.id.btnSend)
        waitUntil { items(chat) == 1 && chat.shows("早上好") }
        // A send clears the input.
        assertEquals("", chat.v<EditText>(R.id.etContent).text.toString())
        var got: List<V2TIMMessage>? = null
        // As b, reads up to 20 messages of the chat with a, to prove the text reached the other
        // side.
        asUser(b) { V2TIMManager.getMessageManager().getC2CHistoryMessageList(a, 20, null, object : V2TIMValueCallback<List<V2TIMMessage>> {
            override fun onSuccess(t: List<V2TIMMessage>) { got = t }
            override fun onError(code: Int, desc: String?) {}
        }) }
        waitUntil { got != null }
        assertEquals("早上好[微笑]", got!!.single().textElem.text)
        chat.longPress("早上好")
        chat.tap("引用")
        // The quote bar shows the sender's name, ": " and the full text.
        assertEquals(name("13640000502") + ": 早上好[微笑]", chat.v<TextView>(R.id.tvRefText).text.toString())
        chat.type(R.id.etContent, "收到")
        chat.click(R.id.btnSend)
        waitUntil { items(chat) == 2 && chat.shows("收到") }
        // The reply row shows its quote, and the input's quote bar is hidden again after sending.
        assertEquals(View.VISIBLE, chat.row("收到").findViewById<View>(R.id.tvRefMsg).visibility)
        assertEquals(View.GONE, chat.v<View>(R.id.llRefMsg).visibility)
        chat.longPress("早上好")
        chat.tap("复制")
        assertEquals("已复制", lastToast())
        assertEquals("早上好[微笑]", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        chat.longPress("收到")
        chat.tap("删除")
        // Deleting removes the message from this chat only, so 1 item is left.
        waitUntil { items(chat) == 1 && !chat.shows("收到") }
        chat.longPress("早上好")
        chat.tap("撤回")
        waitUntil { chat.shows("你撤回了一条消息") }
        chat.type(R.id.etContent, "晚安")
        chat.click(R.id.btnSend)
        waitUntil { chat.shows("晚安") }
        // sent over two minutes ago, it is no longer offered for revoking
        chat.msgVM.messageList.value!!.list.last().timMessage.timestamp -= 121
        chat.longPress("晚安")
        // findText also matches "你撤回了一条消息", so only an exact "撤回" would mean the option is
        // offered.
        assertTrue(chat.shows("删除") && chat.window.decorView.findText("撤回").none { it.text == "撤回" })
    }

    /** E5: album and camera images go out, under the native graphics the app starts in; a message arriving shows in the open chat, and as a notification when no chat is open. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun chatImagesArrivalAndNotification() = with(Im) {
        val b = user("13640000601")
        val a = user("13640000602")
        val chat = chat(b)
        waitUntil { chat.titleView.text == name("13640000601") }
        // A 40x30 PNG in the cache directory stands in for the picked album photo.
        val png = File(app.cacheDir, "pic.png").apply { outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        chat.v<TabBar>(R.id.tabbar).getChildAt(0).performClick(); idle()
        chat.click(R.id.btnAlbum)
        val pick = shadowOf(chat).nextStartedActivityForResult
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        waitUntil { items(chat) == 1 }
        chat.v<TabBar>(R.id.tabbar).getChildAt(1).performClick(); idle()
        val cam = shadowOf(chat).nextStartedActivityForResult
        // The camera reply carries its image as a Bitmap in the "data" extra.
        shadowOf(chat).receiveResult(cam.intent, Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)))
        waitUntil { items(chat) == 2 }
        // Waits until the second row, the camera image, shows its picture view.
        waitUntil { chat.v<RecyclerView>(R.id.rvChat).getChildAt(1)?.findViewById<View>(R.id.ivImage)?.visibility == View.VISIBLE }
        asUser(b, true) { say(a, "收到图片了") }
        waitUntil { chat.shows("收到图片了") }
        // Closed, so that no chat is open when the next message arrives.
        close(chat)
        val main = main()
        asUser(b, true) { say(a, "再来一条") }
        waitUntil { main.shows("再来一条") }
        // Notification id 1000, titled with the sender's name followed by 发来一条消息.
        val n = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(1000)
        assertEquals(name("13640000601") + "发来一条消息", shadowOf(n).contentTitle)
    }

    /** E5: a group chat shows the newest 200 messages, pulls older ones, and sends to every member. */
    @Test
    fun groupChatHistoryPaging() = with(Im) {
        user("13640000701")
        val b = imUser("E5乙")
        val g = group("E5群", b)
        // Sends 205 texts, 第0条 to 第204条, and settles them before the chat opens.
        asUser(b) { repeat(205) { say(g, "第${it}条", true) } }
        val chat = chat(g, false)
        waitUntil { chat.titleView.text == "E5群" && items(chat) == 200 }
        chat.v<SmartRefreshLayout>(R.id.refreshChat).autoRefresh()
        // 206 is one more than the 205 texts sent, so after paging the list holds one item besides
        // them.
        waitUntil { items(chat) == 206 }
        chat.type(R.id.etContent, "大家好")
        chat.click(R.id.btnSend)
        waitUntil { items(chat) == 207 }
        var last = ""
        // As b, the group conversation's last message must be the one a sent.
        asUser(b) { V2TIMManager.getConversationManager().getConversationList(0, 10, object : V2TIMValueCallback<com.tencent.imsdk.v2.V2TIMConversationResult> {
            override fun onSuccess(t: com.tencent.imsdk.v2.V2TIMConversationResult) { last = t.conversationList.first { it.groupID == g }.lastMessage!!.textElem.text }
            override fun onError(code: Int, desc: String?) {}
        }) }
        waitUntil { last == "大家好" }
    }

    /** E6: the friend's 更多 page searches the chat history; tapping a hit returns to the chat with it highlighted; a miss shows the empty text. */
    @Test
    fun searchChatHistory() = with(Im) {
        val b = user("13640000801")
        val a = user("13640000802")
        befriend(a, b)
        // Sent and settled before the chat opens, so the chat loads exactly these 2 messages.
        asUser(b) { say(a, "周末一起打球"); say(a, "好的") }
        val chat = chat(b)
        waitUntil { chat.titleView.text == name("13640000801") && items(chat) == 2 }
        chat.click(R.id.tbRightIcon)
        val more = next(FriendDetailActivity::class.java)
        more.tap("查找聊天记录")
        val search = next(SearchChatRecordActivity::class.java)
        val box = search.v<EditLayout>(R.id.elSearch).editText
        box.setText("没有的")
        // The search button stays disabled until the box has text.
        waitUntil { search.v<View>(R.id.tvSearch).isEnabled }
        search.click(R.id.tvSearch)
        waitUntil { search.shows("没有找到记录") }
        box.setText("打球")
        search.click(R.id.tvSearch)
        waitUntil { search.shows("周末一起") }
        search.row("周末一起").performClick(); idle()
        assertTrue(search.isFinishing && more.isFinishing)
        // Position 0 is 周末一起打球, the first of the two messages.
        assertEquals(0, ChatActivity.highlightInfo!!.position)
        assertEquals("打球", ChatActivity.highlightInfo!!.keyword)
    }

    /** E7: 清空聊天记录 empties the chat, which 消息 still lists; 删除好友 removes the friend and closes the chat. */
    @Test
    fun friendDetailClearAndDelete() = with(Im) {
        val b = user("13640000901")
        val a = user("13640000902")
        befriend(a, b)
        asUser(b) { say(a, "老朋友") }
        // A message from a third user keeps a second row in 消息.
        asUser(imUser("E7丙")) { say(a, "你好") }
        val chat = chat(b)
        waitUntil { chat.titleView.text == name("13640000901") && items(chat) == 1 }
        chat.click(R.id.tbRightIcon)
        val more = next(FriendDetailActivity::class.java)
        assertTrue(more.shows(name("13640000901")))
        more.tap("清空聊天记录")
        more.tap("确定")
        waitUntil { lastToast() == "已全部删除" }
        waitUntil { items(chat) == 0 }
        val list = main()
        // After clearing, b's conversation is still listed next to the other one.
        waitUntil { list.shows("你好") && list.shows(name("13640000901")) }
        more.tap("删除好友")
        more.tap("确定")
        waitUntil { lastToast() == "好友已删除" }
        assertTrue(more.isFinishing)
        // Deleting the friend also finishes the open chat.
        waitUntil { chat.isFinishing }
    }

    /** E8: 发起群聊 picks friends and a 2-8 character name and opens the group chat; 添加 invites another friend. */
    @Test
    fun createGroupAndAddMembers() = with(Im) {
        val a = user("13640001001")
        val f = listOf("E8乙", "E8丙", "E8丁").map { imUser(it) }
        f.forEach { befriend(a, it) }
        val main = main()
        main.click(R.id.btnAdd)
        main.tap("发起群聊")
        idle(500)
        val create = next(CreateGroupActivity::class.java)
        waitUntil { create.shows("E8乙") }
        create.row("E8乙").performClick(); create.row("E8丙").performClick(); idle()
        // The button counts the 2 picked friends.
        create.tap("完成(2)")
        create.type(R.id.content, "局")
        create.tap("确定")
        // A one-character name is refused before anything is created.
        assertEquals("名称至少2个字符", lastToast())
        create.type(R.id.content, "周末局")
        create.tap("确定")
        waitUntil { lastToast() == "创建成功" }
        val chat = next(ChatActivity::class.java)
        assertFalse(chat.intent.getBooleanExtra("isC2C", true))
        waitUntil { chat.titleView.text == "周末局" }
        chat.click(R.id.tbRightIcon)
        val detail = next(GroupDetailActivity::class.java)
        // Three members: the creator and the two picked friends.
        waitUntil { detail.shows("群成员(3)") }
        detail.click(R.id.add)
        val add = next(CreateGroupActivity::class.java)
        waitUntil { add.shows("E8丁") }
        // Friends already in the group are not offered again.
        assertFalse(add.shows("E8乙"))
        add.row("E8丁").performClick(); idle()
        add.tap("完成(1)")
        waitUntil { lastToast() == "添加成功" }
        waitUntil { detail.shows("群成员(4)") }
    }

    /** E9: the owner renames a name made elsewhere (over 8 characters) to 2-8 characters, writes the notice, removes a member and hands the group over, then quits; another group is dismissed. */
    @Test
    fun groupDetailManagement() = with(Im) {
        user("13640001101")
        val m = listOf("E9乙", "E9丙", "E9丁").map { imUser(it) }
        // The nine-character name is made through the SDK directly, so the app's length limit does
        // not apply.
        val g = group("周末一起打球的老友群", *m.toTypedArray())
        val chat = chat(g, false)
        waitUntil { chat.titleView.text == "周末一起打球的老友群" }
        chat.click(R.id.tbRightIcon)
        val detail = next(GroupDetailActivity::class.java)
        waitUntil { detail.shows("群成员(4)") && detail.shows("E9丁") }
        detail.titleView.performClick(); idle()
        detail.type(R.id.content, "新")
        detail.tap("确定")
        // The 2-8 limit also applies when renaming.
        assertEquals("名称长度必须是2-8位", lastToast())
        detail.type(R.id.content, "新老友群")
        detail.tap("确定")
        waitUntil { lastToast() == "设置成功" && detail.titleView.text == "新老友群" }
        // The rename also reaches the chat that is already open.
        waitUntil { chat.titleView.text == "新老友群" }
        detail.tap("暂无公告")
        val notice = next(GroupNotifyActivity::class.java)
        assertTrue(notice.shows(name("13640001101")))
        notice.click(R.id.tbRightText)
        // Two clicks with nothing typed end on the empty-notice toast.
        notice.click(R.id.tbRightText)
        assertEquals("群公告不能为空", lastToast())
        notice.type(R.id.etNotify, "周六打球")
        notice.click(R.id.tbRightText)
        waitUntil { lastToast() == "修改成功" && notice.isFinishing }
        waitUntil { detail.shows("周六打球") }
        detail.click(R.id.delete)
        val del = next(GroupMembersActivity::class.java)
        waitUntil { del.shows("E9丁") }
        del.row("E9丁").performClick(); idle()
        del.tap("删除(1)")
        waitUntil { lastToast() == "删除成功" }
        waitUntil { detail.shows("群成员(3)") }
        detail.tap("转让群主")
        val pick = next(GroupMembersActivity::class.java)
        waitUntil { pick.shows("E9乙") }
        pick.row("E9乙").performClick(); idle()
        pick.tap("确定")
        waitUntil { lastToast() == "转让成功" }
        // Once the group is handed over, the former owner is offered 退出.
        waitUntil { detail.shows("退出") }
        detail.tap("清空聊天记录")
        detail.tap("确定")
        waitUntil { lastToast() == "已全部删除" }
        detail.tap("退出")
        detail.tap("确定")
        waitUntil { lastToast() == "退出成功" && detail.isFinishing && chat.isFinishing }
        // A fresh group owned by the current user, so its detail page offers 解散 rather than 退出.
        val g2 = group("散伙群", m[0])
        val chat2 = chat(g2, false)
        waitUntil { chat2.titleView.text == "散伙群" }
        chat2.click(R.id.tbRightIcon)
        val detail2 = next(GroupDetailActivity::class.java)
        waitUntil { detail2.shows("解散") }
        detail2.tap("解散")
        detail2.tap("确定")
        waitUntil { lastToast() == "解散成功" && detail2.isFinishing && chat2.isFinishing }
    }

    /** E10: 群组 lists joined groups with member counts and nine-grid avatars, searched with one made since; a tap opens the group chat. */
    @Test
    fun groupList() = with(Im) {
        user("13640001201")
        // Two members plus the creator give 3人 and three avatars in the nine-grid.
        val g = group("球友会", imUser("E10乙"), imUser("E10丙"))
        val main = main()
        main.tap("好友")
        main.tap("群组")
        waitUntil { main.shows("球友会") && main.shows("3人") }
        waitUntil { main.row("球友会").findViewById<NineGridImageView<String>>(R.id.nineGrid).childCount == 3 }
        // The search page is the box's parent, so the checks below cover only its results and not
        // the tab's other content.
        val page = main.v<View>(R.id.editLayout).parent as View
        val search = main.v<EditLayout>(R.id.editLayout).editText
        search.setText("球友"); idle()
        search.setText(""); idle()
        // Created through the view model while the list is open; the list must show it without
        // reopening.
        GroupVM().createGroup("篮球会", memberIds = listOf(imUser("E10丁")))
        waitUntil { page.findText("篮球会").isNotEmpty() }
        search.setText("篮球"); idle()
        assertTrue(page.findText("篮球会").isNotEmpty() && page.findText("球友会").isEmpty())
        search.setText(""); idle()
        main.row("球友会").performClick()
        val chat = next(ChatActivity::class.java)
        assertEquals(g, chat.intent.getStringExtra("targetId"))
        assertFalse(chat.intent.getBooleanExtra("isC2C", true))
    }
}
