/*
 * Robolectric tests that drive the game-room screens as several users, against a local test server
 * that each test calls TestServer.ensure for. One device is emulated in full: signIn and asMe put
 * a phone number in and connect its socket. Other users act only through serverCall with their own
 * token. Activities made by start go into the shared opened list. close removes one entry and
 * closeAll clears the rest, so no screen outlives its test. Because device and asMe both sign in
 * on this device, their order decides who is signed in when the screens are driven.
 */
package com.jalbetia.laiyiju

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalbetia.laiyiju.act.WebViewActivity
import com.jalbetia.laiyiju.act.game.GameRoomDetailActivity
import com.jalbetia.laiyiju.act.game.GameRoomListActivity
import com.jalbetia.laiyiju.act.im.ChatActivity
import com.jalbetia.laiyiju.global.Util
import com.jalbetia.laiyiju.vm.AppVM
import com.jalbetia.laiyiju.vm.NotifyConfigVM
import com.jalbetia.laiyiju.vm.SocketBean
import com.jalbetia.laiyiju.vm.SocketVM
import com.jalbetia.laiyiju.vm.SystemVM
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.core.sp
import com.lxj.androidktx.widget.ShapeEditText
import com.lzf.easyfloat.EasyFloat
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Another user's device: a call to stubs/server with that user's token. */
fun serverCall(token: String, path: String, vararg p: Pair<String, String>): JSONObject {
    // Each pair becomes one form field, in the order given; with no pairs the request is still a
    // POST with an empty form.
    val body = FormBody.Builder().apply { p.forEach { add(it.first, it.second) } }.build()
    // The token travels as a header, so the server treats the call as that user's whoever is
    // signed in on this device.
    val req = Request.Builder().url("http://localhost:9099/game-api/$path").header("token", token).post(body).build()
    // The whole reply is read on the test thread and parsed as one JSON object; a reply that is
    // not JSON throws and fails the test.
    return JSONObject(OkHttpClient().newCall(req).execute().body()!!.string())
}

/** Logs in and starts what MainActivity starts after a login (user, socket, notify settings). */
fun signIn(phone: String) {
    // login must leave the new token in shared preferences under "token", which the next line
    // reads to switch sound off for that user.
    login(phone)
    // no message sound: MediaPlayer has no media under Robolectric
    serverCall(RuntimeEnvironment.getApplication().sp().getString("token", "")!!, "user/noticeConfig/save", "nSound" to "0")
    // Both loads are only started here; the wait below covers the notify config alone.
    NotifyConfigVM.getNotifyConfig()
    AppVM.getUser()
    waitUntil { NotifyConfigVM.notifyConfig.value != null }
}

/**
 * Signs in on this device as a side effect, so the token returned is the one signIn just stored.
 */
fun tokenOf(phone: String): String {
    signIn(phone)
    return RuntimeEnvironment.getApplication().sp().getString("token", "")!!
}

private val app get() = RuntimeEnvironment.getApplication()
/**
 * Throws if user data has not loaded, so it is called only after a sign-in has had time to load
 * the user.
 */
private fun myId() = AppVM.userData.value!!.id!!

/** Another device's user: its token and id. */
private fun device(phone: String) = tokenOf(phone) to myId()

/** Logs out whoever is in, as the app does, and signs [phone] in on this device, socket connected. */
private fun asMe(phone: String): Int {
    // Logging out first lets the app drop the previous user's state, and the idle lets that settle
    // before the next login.
    AppVM.logout()
    idle()
    signIn(phone)
    // Returns only once SocketVM reports a connection, so socket-driven updates such as player
    // changes can reach this device.
    waitUntil { SocketVM.connect }
    return myId()
}

/** Waits for the app to start [cls], skipping other screens (such as the overlay permission one). */
private fun started(cls: Class<*>): Intent {
    var i: Intent? = null
    // Intents for other classes are passed over, and the loop ends on the first one whose
    // component is cls.
    waitUntil { i = startedIntent()?.takeIf { it.component?.className == cls.name }; i != null }
    return i!!
}

/**
 * Shared by every test in the class: start appends, close removes one entry, and closeAll destroys
 * the rest.
 */
private val opened = ArrayList<ActivityController<out Activity>>()

/** Starts [cls] as launch does, kept to be destroyed by [close] or after the test. */
private fun <T : Activity> start(cls: Class<T>, i: Intent): T =
    Robolectric.buildActivity(cls, i).also { opened.add(it) }.setup().get().also { idle() }

/**
 * Finds the controller by identity, so an activity not made through start throws
 * NoSuchElementException; pause, stop and destroy then run in lifecycle order.
 */
private fun close(a: Activity) = opened.first { it.get() === a }.let { opened.remove(it); it.pause().stop().destroy(); idle() }

/**
 * Builds the activity from the app's own intent, so it gets exactly the extras the app passed.
 */
private fun <T : Activity> open(cls: Class<T>) = start(cls, started(cls))

/**
 * Opens the room list directly with the same gameId and title extras that the navigate message in
 * browseCreateFilterAndJoin carries.
 */
private fun roomList() = start(GameRoomListActivity::class.java,
    Intent(app, GameRoomListActivity::class.java).putExtra("gameId", "3").putExtra("title", "你画我猜"))

/** Creates a room of 你画我猜 from the game page's createroom link; the lobby opens. */
private fun createFromH5(name: String): GameRoomDetailActivity {
    // The create form is reached through the web page's "android" bridge, and it appears over the
    // web screen, where the name is typed.
    Util.startH5("http://h5.app.example/static/game.html?id=3")
    val web = open(WebViewActivity::class.java)
    (shadowOf(web.webView()).getJavascriptInterface("android") as WebViewActivity.AndroidInterface)
        .h5ToApp("""{"method":"navigate","data":{"type":"app","url":"createroom?gameId=3&title=%E4%BD%A0%E7%94%BB%E6%88%91%E7%8C%9C"}}""")
    waitUntil { web.shows("乱斗模式") }
    web.findViewById<ShapeEditText>(R.id.etRoomName).setText(name)
    web.tap("创建")
    // Waits for the name and for the loaded game detail, because callers read roomId and gameVM
    // next.
    return open(GameRoomDetailActivity::class.java).also { r -> waitUntil { r.shows(name) && r.gameVM.gameDetail.value != null } }
}

/** The players the lobby's grid shows, with their state. */
private fun GameRoomDetailActivity.players() = peoples.filter { (it.uid ?: 0) != 0 }.map { it.uid to it.status }

/** The list row (a RecyclerView child) that shows [text]. */
private fun Activity.rowOf(text: String): View {
    // Throws if no view shows the text. Otherwise it climbs from the first match until the parent
    // is a RecyclerView, so nested layouts still yield the row. Text outside any RecyclerView
    // reaches the decor view and fails on the cast.
    var v: View = window.decorView.findText(text).first()
    while (v.parent !is RecyclerView) v = v.parent as View
    return v
}

/**
 * The target id goes as a string extra with isC2C set, giving a one-to-one chat.
 */
private fun chatWith(id: Int) = start(ChatActivity::class.java,
    Intent(app, ChatActivity::class.java).putExtra("targetId", "$id").putExtra("isC2C", true))

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xxhdpi")
class GameRoomTest {
    @Before
    fun server() {
        // Runs before every test, so the server and SystemVM are ready before any sign-in.
        TestServer.ensure()
        SystemVM.init()
    }

    @After
    fun closeAll() {
        // Destroys newest first; runCatching keeps one failing teardown from leaving the rest
        // alive.
        opened.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        opened.clear()
    }

    /** C1, C2: from the game page to its rooms; create one, filter by mode, another user joins it. */
    @Test
    fun browseCreateFilterAndJoin() {
        // Signs in before the web page opens, so the list's calls carry this user's token.
        signIn("13900000201")
        Util.startH5("http://h5.app.example/static/game.html?id=3")
        val web = open(WebViewActivity::class.java)
        (shadowOf(web.webView()).getJavascriptInterface("android") as WebViewActivity.AndroidInterface)
            .h5ToApp("""{"method":"navigate","data":{"type":"app","url":"gameroom?gameId=3&title=%E4%BD%A0%E7%94%BB%E6%88%91%E7%8C%9C"}}""")
        val list = open(GameRoomListActivity::class.java)
        assertTrue(list.shows("你画我猜"))
        list.tap("创建房间")
        waitUntil { list.shows("乱斗模式") }
        list.findViewById<ShapeEditText>(R.id.etRoomName).setText("房间C1")
        // Choosing 乱斗模式 and then 1V1模式 checks that the mode choice can be changed before creating.
        list.tap("乱斗模式")
        idle(500)
        list.tap("1V1模式")
        list.tap("创建")
        waitUntil { list.shows("房间C1") && !list.shows("房间类型") }
        // "1/2" means one of two seats taken: the creator alone in a 1V1 room.
        assertTrue(list.rowOf("房间C1").findText("1/2").isNotEmpty())
        list.findViewById<View>(R.id.tbRightIcon).performClick()
        waitUntil { list.shows("筛选游戏模式") && list.shows("2V2模式") }
        // Filtering to 乱斗模式 must hide the 1V1 room just made.
        list.tapRow("乱斗模式")
        list.tap("确定")
        waitUntil { !list.shows("房间C1") }

        // A second user on the same device joins from the list, and a grid of two players shows
        // the join took.
        signIn("13900000202")
        val other = roomList()
        waitUntil { other.shows("房间C1") }
        other.tapRow("房间C1")
        val room = open(GameRoomDetailActivity::class.java)
        waitUntil { room.shows("房间C1") && room.players().size == 2 }
    }

    /** C3: players kept current by polling and the socket; ready, start opens the game page; kick; chat; leave. */
    @Test
    fun lobbyReadyStartKickChatLeave() {
        // device signs in too, so it runs before asMe; afterwards a is on this device and b acts
        // only through serverCall.
        val (tb, b) = device("13900000212")
        val a = asMe("13900000211")
        val events = ArrayList<SocketBean>()
        // Registered before the room exists, so the join event for this room cannot be missed.
        LiveEventBus.get<Any>("PlayersChange").observeForever { events.add(it as SocketBean) }
        val room = createFromH5("房间C3")
        val id = room.roomId!!
        // The creator starts ready and a joiner waits; starting with anyone not ready only gives
        // the toast checked below.
        assertEquals(listOf(a to "ready"), room.players())
        serverCall(tb, "game/gameRoom/joinRoom", "roomId" to id)
        waitUntil { events.any { it.nroom == id && it.action == "join" } && room.players() == listOf(a to "ready", b to "wait") }
        room.findViewById<View>(R.id.btnStart).performClick()
        idle()
        assertEquals("有人未准备", lastToast())
        serverCall(tb, "game/gameRoom/ready", "roomId" to id)
        waitUntil { room.players().contains(b to "ready") }

        // The cursor goes after the three characters, so the first emoji is appended and the sent
        // line ends in [微笑].
        room.findViewById<ShapeEditText>(R.id.etContent).apply { setText("一起来"); setSelection(3) }
        room.findViewById<View>(R.id.ivEmoji).performClick()
        val emoji = room.findViewById<View>(R.id.flEmoji).findViewById<RecyclerView>(R.id.rv)
        waitUntil { emoji.height > 0 && emoji.childCount > 0 }
        emoji.getChildAt(0).performClick()
        idle()
        room.tap("发送")
        waitUntil { room.shows("用户0211: 一起来[微笑]") }

        room.findViewById<View>(R.id.btnStart).performClick()
        val url = started(WebViewActivity::class.java).getStringExtra("url")!!
        // The round is read from the server after the start and must appear in the game URL and
        // not be 0.
        val round = serverCall(tb, "game/gameRoom/getRoom", "id" to id).getJSONObject("model").getString("nGround")
        assertTrue(url, url.startsWith("https://h5.app.example/static/game.html?id=3&nRoom=$id&nGame=3&nGround=$round&") && round != "0")

        // After the order checked above, the second grid cell holds b, the one to kick.
        room.findViewById<RecyclerView>(R.id.rvPerson).getChildAt(1).performLongClick()
        idle()
        room.tap("踢出房间")
        waitUntil { room.shows("确定要踢出房间吗？") }
        room.tap("确定")
        waitUntil { room.players() == listOf(a to "ready") }

        room.onBackPressed()
        idle()
        room.tap("退出房间")
        waitUntil { room.isFinishing }
        // Leaving as the last player dissolves the room, which getRoom then reports.
        assertEquals("房间不存在或已解散", serverCall(tb, "game/gameRoom/getRoom", "id" to id).getString("msg"))
    }

    /** C4: minimise the lobby; the floating window on the next screen returns to it. */
    @Test
    fun minimiseAndReturnFromFloatingWindow() {
        asMe("13900000221")
        val room = createFromH5("房间C4")
        room.onBackPressed()
        idle()
        room.tap("最小化")
        waitUntil { room.isFinishing }
        roomList()
        // The floating view is found by its tag "float"; tapping it must reopen the lobby with the
        // same roomId, and leaving the room must remove it.
        val float = EasyFloat.getAppFloatView("float")!!
        assertTrue(float.isAttachedToWindow)
        assertEquals("你画我猜", float.findViewById<TextView>(R.id.text).text.toString())
        float.performClick()
        val back = open(GameRoomDetailActivity::class.java)
        assertEquals(room.roomId, back.roomId)
        waitUntil { back.shows("房间C4") && back.gameVM.gameDetail.value != null }
        back.onBackPressed()
        idle()
        back.tap("退出房间")
        waitUntil { back.isFinishing && EasyFloat.getAppFloatView("float") == null }
    }

    /** C5: invite a recent user from the lobby, in the invite popup opened a second time; one invite card reaches their chat. */
    @Test
    fun inviteFromRoomSendsCard() {
        // Signs 0232 in once before 0231 takes the device, so the invite list has that user to
        // show.
        tokenOf("13900000232")
        val a = asMe("13900000231")
        val room = createFromH5("房间C5")
        room.findViewById<View>(R.id.btnInvite).performClick()
        waitUntil { room.shows("邀请好友") && room.shows("用户0232") }
        // Closing and reopening checks the popup still lists the user the second time.
        room.click(R.id.ivClose)
        room.findViewById<View>(R.id.btnInvite).performClick()
        waitUntil { room.shows("邀请好友") && room.shows("用户0232") }
        idle(1000)
        room.rowOf("用户0232").findViewById<View>(R.id.btn).performClick()
        // The button text ending in 秒 shows the countdown that starts once the invite is sent.
        waitUntil { room.rowOf("用户0232").findViewById<TextView>(R.id.btn).text.endsWith("秒") }
        close(room)

        asMe("13900000232")
        val chat = chatWith(a)
        waitUntil { chat.shows("快来和我一起玩你画我猜") && chat.shows("等待接受") }
        idle(1000)
        // After another second, exactly one card must be present, so the invite went out once.
        assertEquals(1, chat.window.decorView.findText("快来和我一起玩你画我猜").size)
    }

    /** C6: a live invite on the top screen: ignore, accept (joins the room, opened once), reject and mute. */
    @Test
    fun liveInviteIgnoreAcceptRejectMute() {
        val (ta, _) = device("13900000241")
        // a makes the room through the server; b is then the user on this device who receives the
        // invites.
        val rid = serverCall(ta, "game/gameRoom/create", "nGame" to "3", "sName" to "房间C6", "nType" to "1", "sPwd" to "1", "nGameMode" to "1")
            .getJSONObject("model").getString("id")
        val b = asMe("13900000242")
        var top = roomList()
        fun invite(): JSONObject {
            val r = serverCall(ta, "game/gameInvite/send/3/$rid/0/$b/x")
            // Only a reply with flag "0" waits for the popup, so a refused invite returns at once
            // with its msg.
            if (r.getString("flag") == "0") waitUntil { top.window.decorView.findText("用户0241").size >= 2 && top.shows("暂不接收此类邀请") }
            return r
        }
        invite()
        top.tap("忽略")
        waitUntil { !top.shows("暂不接收此类邀请") }
        invite()
        top.tap("接受")
        assertEquals(rid, started(GameRoomDetailActivity::class.java).getStringExtra("roomId"))
        idle(500)
        // Draining the remaining started intents checks that the lobby was started only once.
        assertTrue(generateSequence { startedIntent() }.none { it.component?.className == GameRoomDetailActivity::class.java.name })
        // b leaves the room on the server, so the next invite goes to a user outside it.
        serverCall(app.sp().getString("token", "")!!, "game/gameRoom/joinOutRoom", "roomId" to rid)
        top = roomList()
        invite()
        // Ticking the option before rejecting makes the next invite come back refused.
        top.tap("暂不接收此类邀请")
        top.tap("拒绝")
        waitUntil { !top.shows("暂不接收此类邀请") }
        assertEquals("对方暂时不接收您的邀请", invite().getString("msg"))
    }

    /** C7: a room made from the chat's game tab goes as a card; the receiver accepts and both cards say so. */
    @Test
    fun chatGameCardAccepted() {
        val (_, b) = device("13900000252")
        val a = asMe("13900000251")
        val chat = chatWith(b)
        // Page 3 of the chat pager holds the game list; a room created there goes out as a card
        // awaiting an answer.
        chat.showPager(3)
        waitUntil { chat.shows("你画我猜") }
        chat.tapRow("你画我猜")
        waitUntil { chat.shows("乱斗模式") }
        chat.findViewById<ShapeEditText>(R.id.etRoomName).setText("房间C7")
        chat.tap("创建")
        waitUntil { chat.shows("快来和我一起玩你画我猜") && chat.shows("等待接受") }
        close(chat)

        // Each side signs in again in turn; the card must read 已接受 on the receiver's screen and on
        // the sender's.
        asMe("13900000252")
        val other = chatWith(a)
        waitUntil { other.shows("等待接受") }
        other.tapRow("快来和我一起玩你画我猜")
        other.tap("接受")
        waitUntil { other.shows("已接受") && !other.shows("等待接受") }
        close(other)

        asMe("13900000251")
        val again = chatWith(b)
        waitUntil { again.shows("已接受") }
    }

    /** The checks the room jobs rest on: a full room can't be joined; create-room fields. */
    @Test
    fun roomRulesAndErrors() {
        val (ta, _) = device("13900000261")
        val (tb, _) = device("13900000262")
        // The room fills with the creator and one joiner, so the third user, on this device, is
        // refused with 房间已满.
        val full = serverCall(ta, "game/gameRoom/create", "nGame" to "3", "sName" to "满员房", "nType" to "0", "nGameMode" to "2")
            .getJSONObject("model").getString("id")
        serverCall(tb, "game/gameRoom/joinRoom", "roomId" to full)
        asMe("13900000263")
        val list = roomList()
        waitUntil { list.shows("满员房") }
        list.tapRow("满员房")
        waitUntil { lastToast() == "房间已满" }

        list.tap("创建房间")
        waitUntil { list.shows("乱斗模式") }
        // With no name, the name check fires first; with a name and the private option, the
        // password check fires next.
        list.tap("创建")
        assertEquals("请填写房间名称", lastToast())
        list.findViewById<View>(R.id.rbPrivate).performClick()
        list.findViewById<ShapeEditText>(R.id.etRoomName).setText("房间E")
        list.tap("创建")
        assertEquals("请填写房间密码", lastToast())
    }
}
