/*
 * Loads player lists and sends or answers game invites by combining the Tencent IM friend list
 * with HTTP calls to two servers: the default base URL and the one tagged Const.GameBaseUrlTag.
 * Every HTTP call follows the same sequence. It builds the request from the wrapper, tags it with
 * the wrapper's tag and stores the call in OkExt.requestCache under that tag. It then registers a
 * cancel handler on a CompletableDeferred, executes synchronously, parses the body with Gson,
 * completes the deferred (with null on failure) and removes the cache entry. Results reach
 * observers through each StateLiveData, mostly by returning them from a launchAndSmartPost block.
 */
package com.jalbetia.laiyiju.vm

import androidx.lifecycle.ViewModel
import com.blankj.utilcode.util.LogUtils
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.lxj.androidktx.core.toJson
import com.lxj.androidktx.livedata.StateLiveData
import com.lxj.androidktx.okhttp.OkExt
import com.lxj.androidktx.okhttp.http
import com.jalbetia.laiyiju.global.BaseResponse
import com.jalbetia.laiyiju.global.Const
import com.tencent.imsdk.v2.V2TIMFriendInfo
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class GameInviteVM : ViewModel() {

  /**
   * Starts with an empty list, and getFriendList clears and refills this same instance instead of
   * replacing it, so observers holding the old reference see the new contents.
   */
  val friendList = StateLiveData<ArrayList<User>>().apply { value = ArrayList() }
  /**
   * Result path: the IM friend list is mapped to User, then the game server's online flags are
   * merged in, then the list is posted. An IM error posts an error string instead, and a failed
   * online lookup still posts the friends with their online values unchanged.
   */
  fun getFriendList() {
    V2TIMManager.getFriendshipManager().getFriendList(
      object :V2TIMValueCallback<List<V2TIMFriendInfo>>{
        override fun onSuccess(friendInfos: List<V2TIMFriendInfo>) {
          LogUtils.d("获取好友列表成功："+friendInfos.toJson())
          // Same object as the current LiveData value, so clear and addAll change what observers
          // see even before the post below.
          val list = friendList.value
          list?.clear()
          list?.addAll(friendInfos.map { User.fromTimFriendInfo(it) })
          // Runs in GlobalScope, so this work is not tied to the ViewModel and continues after the
          // IM callback has returned.
          GlobalScope.launch {
            val deferred = CompletableDeferred<BaseResponse<ArrayList<OnlineInfo>>?>()
            val type = object : TypeToken<BaseResponse<ArrayList<OnlineInfo>>>() {}
            val reqWrapper = "game/gameRoom/userOnline".http(baseUrlTag = Const.GameBaseUrlTag) // tag设置Api的baseUrl
              .params(mapOf(
                "uids" to list!!.map { it.uid }.joinToString(",")
              ))
            val request = reqWrapper.buildPostRequest()
            // The built request is copied with the wrapper's tag so the OkHttp call carries the
            // same key used in requestCache.
            val call = OkExt.okHttpClient.newCall(request.newBuilder().tag(reqWrapper.tag()).build())
            OkExt.requestCache.put(reqWrapper.tag(), call)
            // The handler runs whenever the deferred finishes, but only a cancelled deferred
            // removes the cache entry and cancels the HTTP call.
            deferred.invokeOnCompletion {
              if (deferred.isCancelled) {
                OkExt.requestCache.remove(reqWrapper.tag())
                call.cancel()
              }
            }
            try {
              // Blocking call; it occupies the coroutine's thread until the server answers or the
              // call fails.
              val response = call.execute()
              if (response.isSuccessful && response.body() != null) {
                // The body string is read once and parsed with the shared date format, plus
                // lenient parsing when OkExt.lenientJson is set.
                deferred.complete(GsonBuilder().setDateFormat(OkExt.dateFormat).apply { if (OkExt.lenientJson) setLenient() }
                  .create().fromJson<BaseResponse<ArrayList<OnlineInfo>>>(response.body()!!.string(), type.type))
              } else {
                // A non-2xx status or a missing body both complete with null and call the global
                // fail handler with null, while an exception passes the exception itself.
                deferred.complete(null)
                OkExt.globalFailHandler?.invoke(null)
              }
            } catch (e: Exception) {
              e.printStackTrace()
              deferred.complete(null)
              OkExt.globalFailHandler?.invoke(e)
            } finally {
              // Runs on success, failure and exception alike, so the tag never stays in the cache
              // after this call ends.
              OkExt.requestCache.remove(reqWrapper.tag())
            }
            // The deferred is already complete by now, so await returns at once with the parsed
            // response or null.
            val res = deferred.await()
            if(res != null && res.isSuccess()){
              // Merge by uid: friends 1 and 2 with a response holding only {uid 2, online true}
              // update user 2 and leave user 1 as mapped from IM.
              list.forEach { u->
                val user = res.model?.find { it.uid == u.uid }
                if (user != null) u.online = user.online
              }
            }
            // Posted whether or not the online lookup succeeded.
            friendList.postValueAndSuccess(list)
          }
        }

        override fun onError(code: Int, desc: String?) {
          LogUtils.e("获取好友列表失败: "+desc+"($code)")
          // The message combines desc and code, for example desc "x" and code 5 give "...: x(5)".
          friendList.postError("获取好友列表失败: $desc($code)")
        }
      }
    )
  }

  val latestUsers = StateLiveData<ArrayList<User>>()
  /**
   * Two sequential calls: a GET for last-login users on the default base URL, then the same
   * online-status POST as getFriendList on the game base URL.
   */
  fun getLatestUsers() {
    latestUsers.launchAndSmartPost {
      val deferred = CompletableDeferred<BaseResponse<ListWrapper<User>>?>()
      val type = object : TypeToken<BaseResponse<ListWrapper<User>>>() {}
      val reqWrapper = "cxly/apiVisitor/lastLoginUsers".http()
      val request = reqWrapper.buildGetRequest()
      val call = OkExt.okHttpClient.newCall(request.newBuilder().tag(reqWrapper.tag()).build())
      OkExt.requestCache.put(reqWrapper.tag(), call)
      deferred.invokeOnCompletion {
        if (deferred.isCancelled) {
          OkExt.requestCache.remove(reqWrapper.tag())
          call.cancel()
        }
      }
      try {
        val response = call.execute()
        if (response.isSuccessful && response.body() != null) {
          deferred.complete(GsonBuilder().setDateFormat(OkExt.dateFormat).apply { if (OkExt.lenientJson) setLenient() }
            .create().fromJson<BaseResponse<ListWrapper<User>>>(response.body()!!.string(), type.type))
        } else {
          deferred.complete(null)
          OkExt.globalFailHandler?.invoke(null)
        }
      } catch (e: Exception) {
        e.printStackTrace()
        deferred.complete(null)
        OkExt.globalFailHandler?.invoke(e)
      } finally {
        OkExt.requestCache.remove(reqWrapper.tag())
      }
      // Null when the request failed or when model or list is null; otherwise the list is copied
      // into a new ArrayList that the merge below mutates.
      val list = deferred.await()?.model?.list?.let { ArrayList(it) }
      // The online lookup is skipped only for a null list; an empty list still sends a request
      // with an empty uids value.
      if (list != null) {
        // 查询这些用户的在线状态
        val onlineDeferred = CompletableDeferred<BaseResponse<ArrayList<OnlineInfo>>?>()
        val onlineType = object : TypeToken<BaseResponse<ArrayList<OnlineInfo>>>() {}
        val onlineReqWrapper = "game/gameRoom/userOnline".http(baseUrlTag = Const.GameBaseUrlTag)
          .params(mapOf(
            "uids" to list.map { it.uid }.joinToString(",")
          ))
        val onlineRequest = onlineReqWrapper.buildPostRequest()
        val onlineCall = OkExt.okHttpClient.newCall(onlineRequest.newBuilder().tag(onlineReqWrapper.tag()).build())
        OkExt.requestCache.put(onlineReqWrapper.tag(), onlineCall)
        onlineDeferred.invokeOnCompletion {
          if (onlineDeferred.isCancelled) {
            OkExt.requestCache.remove(onlineReqWrapper.tag())
            onlineCall.cancel()
          }
        }
        try {
          val response = onlineCall.execute()
          if (response.isSuccessful && response.body() != null) {
            onlineDeferred.complete(GsonBuilder().setDateFormat(OkExt.dateFormat).apply { if (OkExt.lenientJson) setLenient() }
              .create().fromJson<BaseResponse<ArrayList<OnlineInfo>>>(response.body()!!.string(), onlineType.type))
          } else {
            onlineDeferred.complete(null)
            OkExt.globalFailHandler?.invoke(null)
          }
        } catch (e: Exception) {
          e.printStackTrace()
          onlineDeferred.complete(null)
          OkExt.globalFailHandler?.invoke(e)
        } finally {
          OkExt.requestCache.remove(onlineReqWrapper.tag())
        }
        val onlineRes = onlineDeferred.await()
        // A failed or unsuccessful online response leaves every user's online value as parsed from
        // the first call.
        if (onlineRes != null && onlineRes.isSuccess()) {
          list.forEach { u ->
            val user = onlineRes.model?.find { it.uid == u.uid }
            if (user != null) u.online = user.online
          }
        }
      }
      // The block's result is what launchAndSmartPost receives for latestUsers, and it can be
      // null.
      list
    }
  }
  val nearbyUsers = StateLiveData<ArrayList<User>>()
  /**
   * Requests the same path as getLatestUsers, but with POST and without the online-status lookup.
   */
  fun getNearbyUsers() {
    nearbyUsers.launchAndSmartPost {
      // 1. 创建一个 CompletableDeferred
      val deferred = CompletableDeferred<BaseResponse<ListWrapper<User>>?>()
      val type = object : TypeToken<BaseResponse<ListWrapper<User>>>() {}
      val reqWrapper = "cxly/apiVisitor/lastLoginUsers".http() // 请求
      // 3. 构建 Request，并且必须放入tag，用于cancel
      val request = reqWrapper.buildPostRequest()
      // 4. 调用 call.execute() 执行同步调用，需要手动添加tag
      val call = OkExt.okHttpClient.newCall(request.newBuilder().tag(reqWrapper.tag()).build())
      // 存储call，用于手动调用cancel
      OkExt.requestCache.put(reqWrapper.tag(), call)
      // 这里是关键，如果job被取消了，会走到这里面
      deferred.invokeOnCompletion {
        if (deferred.isCancelled) {
          //如果协程取消了，尝试移除和取消call
          OkExt.requestCache.remove(reqWrapper.tag())
          call.cancel()
        }
      }
      try {
        val response = call.execute()
        if (response.isSuccessful && response.body() != null) {
          deferred.complete(GsonBuilder().setDateFormat(OkExt.dateFormat).apply { if (OkExt.lenientJson) setLenient() }
            .create().fromJson<BaseResponse<ListWrapper<User>>>(response.body()!!.string(), type.type))
        } else {
          deferred.complete(null)
          OkExt.globalFailHandler?.invoke(null)
        }
      } catch (e: Exception) {
        e.printStackTrace()
        deferred.complete(null)
        OkExt.globalFailHandler?.invoke(e)
      } finally {
        OkExt.requestCache.remove(reqWrapper.tag())
      }
      // Null whenever the request fails or the response lacks model or list.
      deferred.await()?.model?.list?.let { ArrayList(it) }
    }
  }

  val inviteResult = StateLiveData<GameInvite>()
  /**
   * Every argument becomes a path segment, so the default empty reason produces a URL ending in
   * "/{uid}/".
   */
  fun invite(gameId: String, roomId:String, type: String, uid: String, reason: String = "") {
    inviteResult.launchAndSmartPost {
      val deferred = CompletableDeferred<BaseResponse<GameInvite>?>()
      val typeToken = object : TypeToken<BaseResponse<GameInvite>>() {}
      // For example gameId g, roomId r, type t, uid u and reason "" give
      // "game/gameInvite/send/g/r/t/u/".
      val reqWrapper = "game/gameInvite/send/$gameId/$roomId/$type/$uid/$reason".http(baseUrlTag = Const.GameBaseUrlTag) // 请求
      val request = reqWrapper.buildPostRequest()
      val call = OkExt.okHttpClient.newCall(
        request.newBuilder()
          .tag(reqWrapper.tag())
          .build()
      )
      OkExt.requestCache[reqWrapper.tag()] = call // 存储call，用于手动调用cancel
      deferred.invokeOnCompletion { // 这里是关键，如果job被取消了，会走到这里面
        if (deferred.isCancelled) {
          OkExt.requestCache.remove(reqWrapper.tag())//如果协程取消了，尝试移除和取消call
          call.cancel()
        }
      }
      try {
        val response = call.execute()
        if (response.isSuccessful && response.body() != null) {
          deferred.complete(GsonBuilder().setDateFormat(OkExt.dateFormat).apply { if (OkExt.lenientJson) setLenient() }
            .create().fromJson<BaseResponse<GameInvite>>(response.body()!!.string(), typeToken.type))
        } else {
          deferred.complete(null) //必须要complete，否则awit一直挂起
          OkExt.globalFailHandler?.invoke(null)
        }
      } catch (e: Exception) {
        e.printStackTrace()
        deferred.complete(null)
        OkExt.globalFailHandler?.invoke(e)
      } finally{
        OkExt.requestCache.remove(reqWrapper.tag())
      }
      // Only the model is handed on; a failed call or a missing model yields null.
      deferred.await()?.model
    }
  }

  val processInviteResult = StateLiveData<Boolean>()
  /**
   * Answers an invite by id; noMsgInTime adds the form parameter refuseTime=300, and otherwise no
   * parameters are sent.
   */
  fun processInvite(inviteId: String, type: String, noMsgInTime: Boolean, reason: String = "") {
    processInviteResult.launchAndSmartPost {
      val deferred = CompletableDeferred<BaseResponse<Boolean>?>()
      val typeToken = object : TypeToken<BaseResponse<Boolean>>() {}
      // As in invite, an empty reason leaves a trailing slash after the type segment.
      val reqWrapper = "game/gameInvite/process/$inviteId/$type/$reason".http(baseUrlTag = Const.GameBaseUrlTag).params(if (noMsgInTime) mapOf("refuseTime" to "300") else mapOf()) // 请求
      val request = reqWrapper.buildPostRequest()
      val call = OkExt.okHttpClient.newCall(
        request.newBuilder()
          .tag(reqWrapper.tag())
          .build()
      )
      OkExt.requestCache[reqWrapper.tag()] = call // 存储call，用于手动调用cancel
      deferred.invokeOnCompletion { // 这里是关键，如果job被取消了，会走到这里面
        if (deferred.isCancelled) {
          OkExt.requestCache.remove(reqWrapper.tag())//如果协程取消了，尝试移除和取消call
          call.cancel()
        }
      }
      try {
        val response = call.execute()
        if (response.isSuccessful && response.body() != null) {
          deferred.complete(GsonBuilder().setDateFormat(OkExt.dateFormat).apply { if (OkExt.lenientJson) setLenient() }
            .create().fromJson<BaseResponse<Boolean>>(response.body()!!.string(), typeToken.type))
        } else {
          deferred.complete(null) //必须要complete，否则awit一直挂起
          OkExt.globalFailHandler?.invoke(null)
        }
      } catch (e: Exception) {
        e.printStackTrace()
        deferred.complete(null)
        OkExt.globalFailHandler?.invoke(e)
      } finally{
        OkExt.requestCache.remove(reqWrapper.tag())
      }
      // Yields the server's Boolean model, or null when the call fails or the response has no
      // model.
      deferred.await()?.model
    }
  }
}
