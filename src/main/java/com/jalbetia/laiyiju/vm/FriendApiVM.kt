/*
 * Sends follow, unfollow and friend add/delete calls to the backend. Follow calls post their
 * FocusInfo or an error to the matching StateLiveData. Friend calls run in GlobalScope and ignore
 * the response.
 */
package com.jalbetia.laiyiju.vm

import androidx.lifecycle.ViewModel
import com.lxj.androidktx.livedata.StateLiveData
import com.lxj.androidktx.okhttp.http
import com.lxj.androidktx.okhttp.post
import com.jalbetia.laiyiju.global.BaseResponse
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Follow relations and the backend side of IM friendships.
 */
class FriendApiVM : ViewModel() {
    val focusResult = StateLiveData<FocusInfo>()
    val unfocusResult = StateLiveData<FocusInfo>()

    //关注
    fun focus(uid: Int) = follow(focusResult, "im/follow/add", uid)

    //取消关注
    fun unfocus(uid: Int) = follow(unfocusResult, "im/follow/cancel", uid)

    private fun follow(result: StateLiveData<FocusInfo>, path: String, uid: Int) {
        result.launchAndSmartPost {
            val res = path.http().params(mapOf("tagUid" to uid)).post<BaseResponse<FocusInfo>>().await()
            // A parsed response that reports failure posts its msg as the error and yields null.
            // When no response was parsed, res?.model is null as well.
            if (res != null && !res.isSuccess()) {
                result.postError(res.msg)
                return@launchAndSmartPost null
            }
            res?.model
        }
    }

    //告诉后台已加为好友 (IM already accepted the application)
    fun addFriend(userId: String) {
        // Nothing observes the outcome, and the job is not tied to the view model's lifetime.
        GlobalScope.launch {
            "im/friend/add".http().params(mapOf("friendId" to userId), true).post<BaseResponse<Any>>().await()
        }
    }

    //告诉后台已删除好友
    fun delFriend(ids: List<String?>) {
        GlobalScope.launch {
            "im/friend/del".http().params(mapOf("ids" to ids), true).post<BaseResponse<Any>>().await()
        }
    }
}
