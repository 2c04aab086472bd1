/*
 * Keeps the message list of one chat, either a one-to-one conversation or a group picked by
 * targetId and isC2C, and feeds it to a RecyclerView. init must run first: it stores the target,
 * hooks pull-to-refresh and subscribes to bus events for new, updated, revoked, cleared and
 * history messages. History pages fetched from the Tencent IM SDK are posted to the
 * LoadMessageHistory event and merged back through insertMessages. Every change ends in the shared
 * list held by messageList, whose observer turns changeAction and changeRange into adapter
 * notifications and scrolling. Reads are marked after loads and new messages, and local deletion
 * runs page by page until a short page shows the history is empty.
 */
package com.jalbetia.laiyiju.vm.im

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.core.scrollToEnd
import com.lxj.androidktx.core.smoothScrollToEnd
import com.lxj.androidktx.core.toJson
import com.lxj.androidktx.livedata.StateLiveData
import com.lxj.statelayout.StateLayout
import com.jalbetia.laiyiju.vm.im.bean.MessageWrapper
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.tencent.imsdk.TIMMessageStatus
import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MsgVM: ViewModel() {
    /**
     * Set by init; the messageList observer notifies this view's adapter and scrolls it.
     */
    var rv: RecyclerView? = null
    /**
     * Number of messages asked for per history request; loadMsg, insertMessages and innerDeleteAll
     * all take a page returning fewer than this as the last one.
     */
    val pageSize = 200
    /**
     * One MessageListResult is mutated in place and re-posted; the init block gives it a value so
     * the many messageList.value!! reads hold.
     */
    val messageList = StateLiveData<MessageListResult>()
    /**
     * Reused ArrayList, filled by searchInAllMessage and emptied by clearSearchResult.
     */
    val searchResult = StateLiveData<ArrayList<MessageWrapper>>()
    /**
     * A user ID when isC2C is true, otherwise a group ID; while it is empty, loadMsg and the
     * revoke handler do nothing.
     */
    var targetId = ""
    var isC2C = true

    /**
     * Goes to loading when deleteAllLocalMessage starts and to success with an empty string when
     * it ends, fetch errors included.
     */
    var deleteAllMsgResult: StateLiveData<Any> = StateLiveData()

    init {
        messageList.value = MessageListResult()
        searchResult.value = arrayListOf()
    }

    /**
     * @param targetId 目标channelId
     * @param isC2C 是否是C2C消息
     * @param autoLoadMsg 是否自动加载第一页消息
     * @param isLoadAllMsg 是否加载所有消息
     */
    fun init(
        owner: LifecycleOwner,
        targetId: String,
        isC2C: Boolean,
        autoLoadMsg: Boolean = true,
        isLoadAllMsg: Boolean = false,
        smartRefreshLayout: SmartRefreshLayout? = null,
        rv: RecyclerView? = null,
        stateLayout: StateLayout? = null,
        onMsgLoad: (() -> Unit)? = null,
    ) {
        this.targetId = targetId
        this.isC2C = isC2C
        this.rv = rv

        // A pull-to-refresh loads one older page before the current oldest message, never the
        // whole history.
        smartRefreshLayout?.setOnRefreshListener(object: OnRefreshListener{
            override fun onRefresh(refreshLayout: RefreshLayout) {
                loadMsg()
            }
        })

        // Observers are bound to owner's lifecycle. changeRange holds a start in first and an item
        // count in last, e.g. IntRange(3, 1) means one item at position 3.
        messageList.observe(owner, object: Observer<MessageListResult>{
            override fun onChanged(listResult: MessageListResult) {
                stateLayout?.showContent()
                if (listResult.changeRange != null) {
                    when (listResult.changeAction) {
                        "change" -> {
                            rv?.adapter?.notifyItemRangeChanged(listResult.changeRange!!.first, listResult.changeRange!!.last)
                        }
                        "insert" -> {
                            rv?.adapter?.notifyItemRangeInserted(listResult.changeRange!!.first, listResult.changeRange!!.last)
                        }
                        "remove" -> {
                            rv?.adapter?.notifyItemRangeRemoved(listResult.changeRange!!.first, listResult.changeRange!!.last)
                        }
                    }
                    // After the action-specific call, items from the start onward are rebound too;
                    // e.g. removing position 3 and leaving 9 items sends removed(3, 1), then
                    // changed(3, 9).
                    rv?.adapter?.notifyItemRangeChanged(listResult.changeRange!!.first, messageList.value!!.list.size)
                } else {
                    // A null range, as after a first load, an append or a revoke, redraws the
                    // whole list; the "append" action never matches the when above.
                    rv?.adapter?.notifyDataSetChanged()
                }
                if (listResult.isScrollEnd) {
                    if (listResult.fastScroll) {
                        rv?.scrollToEnd()
                    } else {
                        rv?.smoothScrollToEnd()
                    }
                }
                // Runs for every post, so any list update also ends a running refresh.
                smartRefreshLayout?.finishRefresh()
            }
        })

        LiveEventBus.get<Any>(ImEvent.ReceiveNewMsg).observe(owner, object: Observer<Any>{
            override fun onChanged(msg: Any?) {
                LogUtils.e("dasdadasdadasdasda")
                processNewMsg(msg as MessageWrapper)
            }
        })

        LiveEventBus.get<Any>(ImEvent.UpdateMsg).observe(owner, object:Observer<Any>{
            override fun onChanged(t: Any?) {
                // Replaces the stored message with the same msgId; an unknown ID leaves the list
                // unchanged but still triggers a full redraw without scrolling.
                val wrapper = t as MessageWrapper
                val ml = messageList.value!!
                val index = ml.list.indexOfFirst {
                    it.msgId == wrapper.msgId
                }
                if (index >= 0) {
                    ml.list[index] = wrapper
                }
                ml.changeRange = null
                ml.isScrollEnd = false
                ml.fastScroll = false
                messageList.postValueAndSuccess(ml)
            }
        })

        LiveEventBus.get<Any>(ImEvent.MessageRevoked).observe(owner, object:Observer<Any>{
            override fun onChanged(msgId: Any?) {
                // Matches by the SDK message ID and only sets the status to revoked, keeping the
                // item in place.
                if (targetId.isNotEmpty()) {
                    val ml = messageList.value!!
                    ml.list.forEach {
                        it.apply {
                            if (timMessage.msgID == msgId) {
                                status = TIMMessageStatus.HasRevoked.status
                            }
                        }
                    }
                    ml.changeRange = null
                    ml.isScrollEnd = false
                    ml.fastScroll = false
                    messageList.postValueAndSuccess(ml)
                }
            }
        })

        LiveEventBus.get<Any>(ImEvent.ClearAllMsg).observe(owner, object:Observer<Any>{
            override fun onChanged(t: Any?) {
                val ml = messageList.value!!
                // Posted by innerDeleteAll once local history is gone; this empties the shown list
                // without another fetch.
                ml.list.clear()
                ml.changeRange = null
                messageList.postValueAndSuccess(ml)
            }
        })

        LiveEventBus.get<Any>(ImEvent.LoadMessageHistory).observe(owner, object :Observer<Any>{
            override fun onChanged(t: Any?) {
                // The isLoadAllMsg captured here decides when a merged page is shown, whatever
                // loadAll the fetch that posted it used.
                insertMessages(t as List<V2TIMMessage>, isLoadAllMsg)
            }
        })

        if (autoLoadMsg) {
            loadMsg(isLoadAllMsg, onMsgLoad)
        }
    }

    private fun processNewMsg(wrapper: MessageWrapper) {
        LogUtils.e("isC2C: $isC2C  targetId: $targetId  groupId: ${wrapper.timMessage.groupID}")
        // 当前视图中的联系人不是这条消息的联系人
        if (isC2C && wrapper.timMessage.userID != targetId) {
            return
        }
        // 当前视图中的联系人不是这条消息的联系人
        if (!isC2C && wrapper.timMessage.groupID != targetId) {
            return
        }
        val ml = messageList.value!!
        val index = ml.list.indexOfFirst {
            it.msgId == wrapper.msgId
        }
        // A known msgId replaces its item and rebinds from there; an unknown one is appended and
        // smoothly scrolled to.
        if (index >= 0) {
            ml.changeAction = "change"
            ml.changeRange = IntRange(index, 1)
            ml.list[index] = wrapper
            ml.isScrollEnd = false
        } else {
            ml.changeAction = "append"
            ml.changeRange = null
            ml.list.add(wrapper)
            ml.isScrollEnd = true
        }
        ml.fastScroll = false
        // Custom statuses are re-linked before posting, then the chat is marked read.
        processCustomMessage()
        messageList.postValueAndSuccess(ml)
        setMsgRead()
    }

    private fun loadMsg(loadAll: Boolean = false, onMsgLoad: (()->Unit)? = null) {
        if (targetId.isEmpty()) {
            return
        }
        // Paging goes backwards: the cursor is the first entry, the oldest since insertMessages
        // prepends, or null to fetch the latest page.
        var lastMsg: V2TIMMessage? = null
        if (messageList.value!!.list.isNotEmpty()) {
            lastMsg = messageList.value!!.list[0].timMessage
        }
        messageList.postLoading()
        if (isC2C) {
            V2TIMManager.getMessageManager().getC2CHistoryMessageList(targetId, pageSize, lastMsg, object: V2TIMValueCallback<List<V2TIMMessage>> {
                override fun onError(code: Int, desc: String?) {
                    LogUtils.e("C2C消息获取失败 ： $desc($code)")
                    messageList.postError("C2C消息获取失败 ： $desc($code)")
                }

                override fun onSuccess(list: List<V2TIMMessage>) {
                    LogUtils.d("获取C2C消息成功 size: ${list.size} list: ${list.toJson()}")
                    // onMsgLoad fires only for the first page, when no cursor was given; recursive
                    // calls pass none.
                    if (lastMsg == null) {
                        onMsgLoad?.invoke()
                    }
                    // The page is not inserted here; the LoadMessageHistory observer from init
                    // merges it via insertMessages.
                    LiveEventBus.get<Any>(ImEvent.LoadMessageHistory).post(list)
                    setMsgRead()
                    // A full page means more may exist, so with loadAll the next older page is
                    // fetched; e.g. 450 messages come as pages of 200, 200 and 50, and the 50 ends
                    // it.
                    if (loadAll && list.size >= pageSize) {
                        loadMsg(loadAll)
                    }
                }
            })
        } else {
            // Same flow as the C2C branch, asking by group ID.
            V2TIMManager.getMessageManager().getGroupHistoryMessageList(targetId, pageSize, lastMsg, object: V2TIMValueCallback<List<V2TIMMessage>> {
                override fun onError(code: Int, desc: String?) {
                    LogUtils.e("群组消息获取失败 ： $desc($code)")
                    messageList.postError("群组消息获取失败 ： $desc($code)")
                }

                override fun onSuccess(list: List<V2TIMMessage>) {
                    LogUtils.d("获取群组消息成功 size: ${list.size} list: ${list.toJson()}")
                    LiveEventBus.get<Any>(ImEvent.LoadMessageHistory).post(list)
                    if (lastMsg == null) {
                        onMsgLoad?.invoke()
                    }
                    setMsgRead()
                    if (loadAll && list.size >= pageSize) {
                        loadMsg(loadAll)
                    }
                }
            })
        }
    }

    fun searchInAllMessage(keyword: String) {
        searchResult.postLoading()
        val list = searchResult.value!!
        list.clear()
        // Only loaded text messages are searched, case-sensitively; an empty keyword matches every
        // text message.
        val result = messageList.value!!.list.filter {
            it.timMessage.elemType == V2TIMMessage.V2TIM_ELEM_TYPE_TEXT && it.timMessage.textElem.text.contains(keyword)
        }
        list.addAll(result)
        searchResult.postValueAndSuccess(list)
    }

    fun clearSearchResult() {
        val list = searchResult.value!!
        list.clear()
        searchResult.postValueAndSuccess(list)
    }

    fun getMessagePositionInAll(msgId: String): Int {
        // Returns -1 when the ID is not in the loaded list.
        return messageList.value!!.list.indexOfFirst {
            it.msgId == msgId
        }
    }

    private fun insertMessages(list: List<V2TIMMessage>, loadAll: Boolean = false) {
        val ml = messageList.value!!
        // Only the first merge into an empty list jumps straight to the end; older pages keep the
        // scroll position.
        ml.isScrollEnd = ml.list.isEmpty()
        ml.fastScroll = ml.list.isEmpty()
        val old = ml.list.size
        ml.changeAction = "insert"
        // An empty page counts as news so it is still posted, letting the observer end the
        // refresh.
        var hasNewMsg = list.isEmpty()
        list.forEach { timMsg ->
            val index = ml.list.indexOfFirst {
                it.msgId == timMsg.msgID
            }
            if (index < 0) {
                // Each new message goes to index 0, so a page [a, b, c] ends up as c, b, a ahead
                // of existing items; IDs already present are skipped.
                ml.list.add(0, MessageWrapper.fromTIMMessage(timMsg))
                hasNewMsg = true
            }
        }
        // the range counts the messages added, not the page, which may repeat some
        ml.changeRange = if(old == 0) null else IntRange(0, ml.list.size - old)
        processCustomMessage()
        // Without loadAll a page is shown when it added something; with loadAll only the final
        // short page is posted, so the whole history appears at once.
        if (!loadAll) {
            if (hasNewMsg) {
                messageList.postValueAndSuccess(ml)
            }
        } else {
            if (list.size < pageSize) {
                messageList.postValueAndSuccess(ml)
            }

        }
    }

    /**
     * For each custom message of the four listed types, copies its status onto the earlier message
     * whose msgId equals its linkMsgId; only entries before it are searched.
     */
    private fun processCustomMessage() {
        val ml = messageList.value!!
        ml.list.forEachIndexed { i, wrapper ->
            if (wrapper.isCustom && wrapper.customMessage != null) {
                when (wrapper.customMessage!!.type) {
                    CustomMessage.rejectGameInvite, CustomMessage.acceptGameInvite, CustomMessage.receiveGift, CustomMessage.receiveRedPkg -> {
                        val posi = ml.list.take(i).indexOfFirst {
                            it.msgId == wrapper.customMessage!!.linkMsgId
                        }
                        if (posi >= 0) {
                            ml.list[posi].customMessage!!.status = wrapper.customMessage!!.status
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks the whole chat read on the server; on success posts UpdateConversation with no payload
     * and calls ImVM.updateUnRead, while errors are only logged.
     */
    fun setMsgRead() {
        if (isC2C) {
            V2TIMManager.getMessageManager().markC2CMessageAsRead(targetId, object: V2TIMCallback{
                override fun onSuccess() {
                    LogUtils.d("设置消息已读成功")
                    LiveEventBus.get<Any>(ImEvent.UpdateConversation).post(null)
                    ImVM.updateUnRead()
                }

                override fun onError(code: Int, desc: String) {
                    LogUtils.e("设置消息已读失败 : $desc($code)")
                }
            })
        } else {
            V2TIMManager.getMessageManager().markGroupMessageAsRead(targetId, object: V2TIMCallback{
                override fun onSuccess() {
                    LogUtils.d("设置消息已读成功")
                    LiveEventBus.get<Any>(ImEvent.UpdateConversation).post(null)
                    ImVM.updateUnRead()
                }

                override fun onError(code: Int, desc: String) {
                    LogUtils.e("设置消息已读失败 : $desc($code)")
                }
            })
        }
    }

    // 递归删除聊天本地消息
    fun deleteAllLocalMessage() {
        // Each round fetches the newest page with a null cursor, since the previous round deleted
        // what it returned; a fetch error ends the run as success with an empty payload.
        deleteAllMsgResult.postLoading()
        var lastMsg: V2TIMMessage? = null
        if (isC2C) {
            V2TIMManager.getMessageManager().getC2CHistoryMessageList(targetId, pageSize, lastMsg, object: V2TIMValueCallback<List<V2TIMMessage>> {
                override fun onError(code: Int, desc: String?) {
                    LogUtils.e("deleteAllLocalMessage 删除消息失败: $desc($code)")
                    deleteAllMsgResult.postValueAndSuccess("")
                }

                override fun onSuccess(list: List<V2TIMMessage>) {
                    if (list.isNotEmpty()) {
                        lastMsg = list[0]
                    }
                    innerDeleteAll(list)
                }
            })
        } else {
            V2TIMManager.getMessageManager().getGroupHistoryMessageList(targetId, pageSize, lastMsg, object: V2TIMValueCallback<List<V2TIMMessage>> {
                override fun onError(code: Int, desc: String?) {
                    LogUtils.e("deleteAllLocalMessage 删除消息失败: $desc($code)")
                    deleteAllMsgResult.postValueAndSuccess("")
                }

                override fun onSuccess(list: List<V2TIMMessage>) {
                    if (list.isNotEmpty()) {
                        lastMsg = list[0]
                    }
                    innerDeleteAll(list)
                }
            })
        }
    }

    private fun innerDeleteAll(list: List<V2TIMMessage>) {
        if (list.isNotEmpty()) {
            // Deletions run one at a time on GlobalScope, each awaited before the next, so the
            // outcome is posted from a background coroutine.
            GlobalScope.launch {
                list.forEach {
                    IMDeferredWrapper.deleteLocalMessageDeffered(it).await()
                }
                // A short page means nothing older remains: report done and clear the shown list
                // through ClearAllMsg; a full page starts another round.
                if (list.size < pageSize) {
                    deleteAllMsgResult.postValueAndSuccess("")
                    LiveEventBus.get<Any>(ImEvent.ClearAllMsg).post("")
                } else {
                    deleteAllLocalMessage()
                }
            }
        } else {
            // An empty history finishes at once the same way.
            deleteAllMsgResult.postValueAndSuccess("")
            LiveEventBus.get<Any>(ImEvent.ClearAllMsg).post("")
        }
    }

    // 删除聊天本地消息
    fun deleteLocalMessage(position: Int) {
        val ml = messageList.value!!
        // position indexes messageList and is captured now; the item is removed at that index only
        // after the SDK confirms the local delete.
        val msg = ml.list[position].timMessage
        V2TIMManager.getMessageManager().deleteMessageFromLocalStorage(msg, object: V2TIMCallback{
            override fun onSuccess() {
                LogUtils.d("消息删除成功 msgID: ${msg.msgID}")
                ml.list.removeAt(position)
                // Count 1 at position, so the observer sends a one-item removal and rebinds the
                // items after it.
                ml.changeRange = IntRange(position, 1)
                ml.changeAction = "remove"
                ml.isScrollEnd = false
                ml.fastScroll = false
                messageList.postValueAndSuccess(ml)
            }

            override fun onError(code: Int, desc: String) {
                // On failure the list is left untouched.
                LogUtils.e("消息删除失败: $desc($code)")
            }
        })
    }

}
