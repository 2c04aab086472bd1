/*
 * Wraps three callback-based IM SDK calls as Deferred values that a coroutine can await: deleting
 * a message from local storage, joining a group, and quitting a group. Each method creates a
 * CompletableDeferred, starts the SDK call and returns at once. The callback completes the
 * deferred with the same value on both success and error. Awaiting it therefore only shows that
 * the call has finished, and the outcome appears only in the log.
 */
package com.jalbetia.laiyiju.vm.im

import com.blankj.utilcode.util.LogUtils
import com.lxj.androidktx.core.logd
import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

object IMDeferredWrapper {
    /**
     * Awaiting this never throws for an SDK failure, because onError completes normally too.
     */
    fun deleteLocalMessageDeffered(msg: V2TIMMessage): Deferred<Any> {
        val deferred = CompletableDeferred<Any>()
        deferred.invokeOnCompletion {
        }
        V2TIMManager.getMessageManager()
            .deleteMessageFromLocalStorage(msg, object : V2TIMCallback {
                override fun onSuccess() {
                    deferred.complete("")
                    logd("消息删除成功 msgID: ${msg.msgID}")
                }

                override fun onError(code: Int, desc: String) {
                    LogUtils.e("删除消息失败: $desc($code)")
                    deferred.complete("")
                }

            })
        return deferred
    }

    /**
     * This resolves when the join attempt ends, whether or not it succeeded, so membership must be
     * checked elsewhere before it is relied on.
     */
    fun joinGroupDeferred(groupId: String): Deferred<Any> {
        val deferred = CompletableDeferred<Any>()
        deferred.invokeOnCompletion {
        }
        V2TIMManager.getInstance()
            .joinGroup(groupId, "", object : V2TIMCallback {
                override fun onSuccess() {
                    LogUtils.d("加入群组成功")
                    deferred.complete("")
                }

                override fun onError(code: Int, desc: String?) {
                    LogUtils.e("加入群组失败 $desc($code)")
                    deferred.complete("")
                }
            })
        return deferred
    }

    /**
     * As with joining, completion does not mean the user has left the group.
     */
    fun quitGroupDeferred(groupId: String): Deferred<Any> {
        val deferred = CompletableDeferred<Any>()
        deferred.invokeOnCompletion {
        }
        V2TIMManager.getInstance()
            .quitGroup(groupId, object : V2TIMCallback {
                override fun onSuccess() {
                    LogUtils.d("退出群组成功")
                    deferred.complete("")
                }

                override fun onError(code: Int, desc: String?) {
                    LogUtils.e("退出群组失败 $desc($code)")
                    deferred.complete("")
                }
            })
        return deferred
    }
}
