/*
 * Keeps a single Socket.IO connection to the game-room namespace for a logged-in user, with the
 * stored token sent in the query string. init builds the socket and its listeners once, then
 * connects; disconnect removes every listener and drops the socket, so the next init builds a new
 * one. Room status messages are parsed into SocketBean, and five player actions are posted on the
 * event bus. Invite messages are parsed into GameInvite and shown as a popup over the top activity
 * while the app is in the foreground.
 */
package com.jalbetia.laiyiju.vm

import com.blankj.utilcode.util.LogUtils
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.core.sp
import com.lxj.androidktx.core.toJson
import com.blankj.utilcode.util.ActivityUtils
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.enums.PopupAnimation
import com.jalbetia.laiyiju.App
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.global.EventAction
import com.jalbetia.laiyiju.pop.GameInviteInChatPopup
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import org.json.JSONObject
import java.net.URI

object SocketVM {
    /**
     * Only the connect callback sets this to true, so a second init before the handshake finishes
     * calls connect again on the same socket.
     */
    var connect = false
    var socket: Socket? = null
    fun init() {
        // Does nothing when the user is not logged in or the socket is already connected.
        if (AppVM.isLogin()&&!connect) {
            val url = App.context.getString(R.string.server_url) + "GAME_ROOM_NAMESPACE"
            var uri = URI.create(url + "?token=${sp().getString("token","")}")
            val opts = IO.Options()
            opts.transports = arrayOf("websocket")
            opts.reconnectionAttempts = 10 //最大连接次数
            opts.reconnectionDelay = 1000 //每次尝试连接时间
            opts.timeout = 5000 //连接超时时间(ms)
            // Listeners are added only when the socket is created, so calling init again does not
            // add duplicate handlers.
            if(socket==null) {
            socket = IO.socket(uri, opts)
            socket?.on(Socket.EVENT_CONNECT, object : Emitter.Listener {
                override fun call(vararg args: Any?) {
                    LogUtils.d("socket 连接成功")
                    connect=true
                }
            })
//执行断开连接的回调事件
            socket?.on(Socket.EVENT_DISCONNECT, object : Emitter.Listener {
                override fun call(vararg args: Any?) {
                    connect =false
                    LogUtils.e("socket断开连接 : ${args.toJson()}")
                    // Reconnects at once after any drop; only disconnect stops this, because it
                    // removes these handlers first.
                    socket?.connect()
                }
            })
//执行连接错误的回调事件
            socket?.on(Socket.EVENT_CONNECT_ERROR, object : Emitter.Listener {
                override fun call(vararg args: Any?) {
                    connect =false
                    LogUtils.e("socket连接出错 : ${args.toJson()}")
                    socket?.connect()
                }
            })
            socket?.on("/game/room/status", object : Emitter.Listener {
                override fun call(vararg args: Any?) {
                    if (args.isEmpty()) return
                    LogUtils.e("/game/room/status  : ${args[0]}")
                    // This event's payload is cast to String, while the invite event's is cast to
                    // JSONObject; any other payload type throws inside the callback.
                    val json :String= args[0] as String
                    val formater = "yyyy-MM-dd HH:mm:ss"
                    val gson = GsonBuilder().setDateFormat(formater).create()
                    val type = object : TypeToken<SocketBean>() {}.type
                    val event = gson.fromJson<SocketBean>(json,type)
                    // Any other action is ignored.
                    when(event.action){
                       "joinOut","playing","unReady","join","ready"->{
                           LiveEventBus.get<Any>(EventAction.PlayersChange).post(event)
                       }
                    }
                }
            })
            socket?.on("/game/invite/status", object : Emitter.Listener {
                override fun call(vararg args: Any?) {
                    if (args.isEmpty()) return
                    LogUtils.e("/game/invite/status  : ${(args[0] as JSONObject).toString()}")
                    val json :String= (args[0] as JSONObject).toString()
                    val formater = "yyyy-MM-dd HH:mm:ss"
                    val gson = GsonBuilder().setDateFormat(formater).create()
                    val type = object : TypeToken<GameInvite>() {}.type
                    val invite = gson.fromJson<GameInvite>(json,type)
                   // Invites that arrive while the app is in the background are neither shown nor
                   // kept.
                   if(AppVM.isForeground.value==true){
                       var act = ActivityUtils.getTopActivity()
                       XPopup.Builder(act).popupAnimation(PopupAnimation.TranslateFromTop).asCustom(GameInviteInChatPopup(act,invite)).show()
                   }

                }
            })
            }
            socket?.connect()
            LogUtils.d("socket.connect to : $url")
        }
    }
    fun disconnect(){
        // no reconnect after logout; the next login connects with its own token
        socket?.off()
        socket?.disconnect()
        // Clearing the reference makes the next init create a new socket with the current token
        // and new listeners.
        socket = null
        connect = false
    }
}
