/*
 * Keeps a sorted, filtered list of IM conversations in conversationData and reports conversation
 * deletions through deleteResult. init(owner) must be called first. It registers an SDK
 * conversation listener that merges new and changed conversations into the list, runs one full
 * load, and subscribes to bus events that reload or trim the list. Full loads and listener updates
 * both keep only one-to-one conversations, or work groups whose groupID does not start with
 * "GAMEROOM_CHAT". Every path mutates the same ArrayList instance and then reposts it.
 */
package com.jalbetia.laiyiju.vm.im

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.blankj.utilcode.util.LogUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.core.toJson
import com.lxj.androidktx.livedata.StateLiveData
import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMConversation
import com.tencent.imsdk.v2.V2TIMConversationListener
import com.tencent.imsdk.v2.V2TIMConversationResult
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMValueCallback

class ConversationVM : ViewModel() {
    //会话列表
    val conversationData = StateLiveData<ArrayList<V2TIMConversation>>()

    //会话删除结果
    val deleteResult = StateLiveData<Any>()

    init {
        // Every later access uses conversationData.value!!, so this empty list must be in place
        // before any callback or event arrives.
        conversationData.value = arrayListOf()
    }

    /**
     * 初始化，监听会话变化通知，监听其他事件
     */
    fun init(owner: LifecycleOwner){
        // The listener outlives init and edits the same list that loadConversation fills.
        V2TIMManager.getConversationManager().setConversationListener(object : V2TIMConversationListener() {
            override fun onNewConversation(conversationList: MutableList<V2TIMConversation>) {
                //新的会话
                super.onNewConversation(conversationList)
                LogUtils.d("onNewConversation " + conversationList.toJson())
                val list = conversationData.value!!
                // New conversations that pass the filter are put at the front in the SDK's order,
                // and no sort is run here.
                list.addAll(0, conversationList.filter {
                    it.groupID.isNullOrEmpty() || (!it.groupID.startsWith("GAMEROOM_CHAT") && it.groupType == V2TIMManager.GROUP_TYPE_WORK)
                })
                // The same ArrayList instance is posted again, so observers receive the object
                // that was mutated.
                conversationData.postValueAndSuccess(list)

                //更新未读会话数
                ImVM.updateUnRead()
            }

            override fun onConversationChanged(conversationList: MutableList<V2TIMConversation>) {
                //当会话内容发生变化时，会收到通知来更新会话 UI。
                //该接口不会返回本次变化前会话的状态信息。如果旧的会话对您还有价值，请自行保存处理。
                super.onConversationChanged(conversationList)
                LogUtils.d("onConversationChanged " + conversationList.toJson())
                val list = conversationData.value!!
                // Each changed conversation replaces the entry with the same conversationID, or is
                // appended if no entry has that ID.
                conversationList.forEach { new->
                    var find = false
                    // return@loop leaves forEachIndexed after the first match, so only one entry
                    // with that ID is replaced.
                    run loop@{
                        list.forEachIndexed { index, value ->
                            if (value.conversationID==new.conversationID){
                                list[index] = new
                                find = true
                                return@loop
                            }
                        }
                    }
                    // A replaced entry is not checked against the filter again, but an appended
                    // one must pass it.
                    if (!find){
                        //列表中没有找到的时候
                        if (new.groupID.isNullOrEmpty() || (!new.groupID.startsWith("GAMEROOM_CHAT") && new.groupType == V2TIMManager.GROUP_TYPE_WORK)){
                            list.add(new)
                        }
                    }
                }
                //排个序
                if (list.size>1){
                    // Sort key for pinned items is Long.MAX_VALUE/2 plus the timestamp, so a
                    // pinned chat at 100 ranks above an unpinned one at 2000. A missing
                    // lastMessage counts as 0 and sinks to the bottom of its group.
                    list.sortByDescending {
                        if (TopConversationVM.isTop(it.conversationID)){
                            //这里处理为 置顶的往上排
                            Long.MAX_VALUE / 2 + (it.lastMessage?.timestamp ?: 0L)
                        }else{
                            it.lastMessage?.timestamp ?: 0L
                        }
                    }
                }
                conversationData.postValueAndSuccess(list)

                //更新未读会话数
                ImVM.updateUnRead()
            }
        })

        //初始化加载一次列表
        loadConversation()

        //有消息撤回的时候，重新加载下数据
        LiveEventBus.get<Any>(ImEvent.MessageRevoked).observe(owner, Observer {
            // Passing false reloads without posting a loading state, so the list shown is not
            // replaced by a spinner.
            loadConversation(false)
        })

        //有新通讯录信息
        LiveEventBus.get<Any>(ImEvent.UpdateFriendList).observe(owner, Observer {
            loadConversation(false)
        })

        //删除用户,此处只需要从数据源中删除
        LiveEventBus.get<Any>(ImEvent.DeleteFriend).observe(owner, Observer {
            // The payload is cast to a list of user IDs, and a payload of any other type throws
            // here.
            val list = conversationData.value!!
            (it as List<String>).forEach {uid->
                //只有人才有用户id
                list.removeAll {session-> session.userID==uid }
            }
            conversationData.postValueAndSuccess(list)
        })

        // deleteConversation posts this event on success, so a deletion leads to a full silent
        // reload.
        LiveEventBus.get<Any>(ImEvent.UpdateConversation).observe(owner, Observer {
            loadConversation(false)
        })

    }

    /**
     * 加载会话列表
     */
    fun loadConversation(showLoading:Boolean=true){
        if(showLoading){
            conversationData.postLoading()
        }
        // Requests from sequence 0 with a count of 1000. Only this one page is read.
        V2TIMManager.getConversationManager().getConversationList(0, 1000, object : V2TIMValueCallback<V2TIMConversationResult> {
            override fun onSuccess(result: V2TIMConversationResult) {
                LogUtils.d("会话加载成功 size: "+result.conversationList.size+ "  "+result.conversationList.toJson())
                val list = conversationData.value!!
                // Clears and refills the existing instance instead of creating a new list, which
                // keeps the listener and event handlers working on the same object.
                list.clear()
                list.addAll(result.conversationList.filter {
                    it.groupID.isNullOrEmpty() || (!it.groupID.startsWith("GAMEROOM_CHAT") && it.groupType == V2TIMManager.GROUP_TYPE_WORK)
                })
                //排个序
                if (list.size>1){
                    list.sortByDescending {
                        if (TopConversationVM.isTop(it.conversationID)){
                            //这里处理为 置顶的往上排
                            Long.MAX_VALUE / 2 + (it.lastMessage?.timestamp ?: 0L)
                        }else{
                            it.lastMessage?.timestamp ?: 0L
                        }
                    }
                }
                conversationData.postValueAndSuccess(list)

                //更新未读会话数
                ImVM.updateUnRead()
            }

            override fun onError(code: Int, desc: String?) {
                LogUtils.e("会话加载失败 : $desc($code)")
                // On failure the previous list stays in place and only the error state is posted.
                conversationData.postError("会话加载失败 : $desc($code)")
            }

        })
    }

    /**
     * 设置草稿
     */
    fun setConversationDraft(conversationId : String,draftText: String){
        // The result is only logged, and no LiveData changes either way.
        V2TIMManager.getConversationManager().setConversationDraft(conversationId, draftText, object:V2TIMCallback {
            override fun onSuccess() {
                LogUtils.d("setConversationDraft 设置草稿成功！")
            }

            override fun onError(code: Int, desc: String?) {
                LogUtils.e("setConversationDraft 设置草稿失败 ： $desc($code)")
            }
        })
    }

    /**
     * 删除会话
     */
    fun deleteConversation(conversationId : String){
        // deleteResult goes to loading and then to success or error. The success value is an empty
        // string, so observers should react to the state, not the value.
        deleteResult.postLoading()
        V2TIMManager.getConversationManager().deleteConversation(conversationId, object:V2TIMCallback {
            override fun onSuccess() {
                LogUtils.d("删除会话成功！")
                deleteResult.postValueAndSuccess("")
                // The local list is not edited here. The event-driven reload rebuilds it instead.
                LiveEventBus.get<Any>(ImEvent.UpdateConversation).post("")
            }

            override fun onError(code: Int, desc: String?) {
                LogUtils.e("deleteConversation 删除会话失败 ： $desc($code)")
                deleteResult.postError("删除会话失败 ： $desc($code)")
            }
        })
    }
}
