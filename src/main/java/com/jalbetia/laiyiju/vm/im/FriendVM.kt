/*
 * Wraps the Tencent IM friendship manager for screens that show and manage friends, turning each
 * asynchronous SDK callback into a StateLiveData that carries loading, success or error.
 * friendList is the list on screen and friendListCopy keeps the last full load, so name filtering
 * can narrow the list and restoreList can bring it back. Every result callback posts its value, so
 * it may arrive off the main thread, while filtering sets values directly. init should be called
 * with an owner so that friend-list events from LiveEventBus, including the one deleteFriend
 * posts, trigger a reload.
 */
package com.jalbetia.laiyiju.vm.im

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.core.toJson
import com.lxj.androidktx.livedata.StateLiveData
import com.lxj.androidktx.util.PinyinUtils
import com.lxj.statelayout.StateLayout
import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMFriendAddApplication
import com.tencent.imsdk.v2.V2TIMFriendApplication
import com.tencent.imsdk.v2.V2TIMFriendInfo
import com.tencent.imsdk.v2.V2TIMFriendInfoResult
import com.tencent.imsdk.v2.V2TIMFriendOperationResult
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMValueCallback
import java.util.Locale

class FriendVM : ViewModel() {


    /**
     * Starts with an empty list, so the `!!` reads in filterFriendByName, restoreList and
     * getFriendList never meet null. The same list instance is cleared and refilled in place
     * rather than replaced.
     */
    val friendList: StateLiveData<ArrayList<V2TIMFriendInfo>> =
        StateLiveData<ArrayList<V2TIMFriendInfo>>().apply {
            value = arrayListOf()
        }

    val friendInfo: StateLiveData<V2TIMFriendInfoResult> =
        StateLiveData<V2TIMFriendInfoResult>()

    /**
     * Unfiltered snapshot used by filterFriendByName and restoreList. getFriendList refills it
     * with each loaded list.
     */
    val friendListCopy = arrayListOf<V2TIMFriendInfo>()

    val addFriendResult: StateLiveData<V2TIMFriendOperationResult> =
        StateLiveData<V2TIMFriendOperationResult>()

    /**
     * Holds no real data: success posts an empty string, so observers should react to state only.
     */
    val deleteFriendResult: StateLiveData<Any> =
        StateLiveData<Any>()

    val acceptFriendResult: StateLiveData<V2TIMFriendOperationResult> =
        StateLiveData<V2TIMFriendOperationResult>()

    val refuseFriendResult: StateLiveData<V2TIMFriendOperationResult> =
        StateLiveData<V2TIMFriendOperationResult>()

    val deleteFriendApplicationResult: StateLiveData<Any> =
        StateLiveData<Any>()

    val setFriendApplicationReadResult: StateLiveData<Any> =
        StateLiveData<Any>()

    /**
     * The two subscriptions follow the owner's lifecycle. Each call with a new owner adds one more
     * pair of observers, and each observer calls getFriendList once per event.
     */
    fun init(owner: LifecycleOwner,rv: RecyclerView?=null,stateLayout:StateLayout?=null){
        LiveEventBus.get<Any>(ImEvent.UpdateFriendList).observe(owner, Observer {
            getFriendList()
        })

        LiveEventBus.get<Any>(ImEvent.DeleteFriend).observe(owner, Observer {
            getFriendList()
        })
    }

    /**
     * 获取好友信息
     */
    fun getFriendInfo(friendId:String){
        // Asks for one id, so the first result is the one for friendId.
        V2TIMManager.getFriendshipManager().getFriendsInfo(listOf(friendId),object:V2TIMValueCallback<List<V2TIMFriendInfoResult>>{
            override fun onSuccess(results: List<V2TIMFriendInfoResult>) {
                friendInfo.postValueAndSuccess(results[0])
                LogUtils.d("获取好友信息成功：${results.toJson()}")
            }

            override fun onError(code: Int, desc: String?) {
                LogUtils.e("获取好友信息失败：$desc($code)")
                friendInfo.postError()
            }
        })
    }


    /**
     * Matching uses case-sensitive String.contains on nickName. For example, "an" keeps "Jane" but
     * drops "Anna".
     */
    fun filterFriendByName(name:String){
        if(name.isEmpty()){
            restoreList()
        }else{
            // The shown list is changed in place and re-set so observers see it. The copy holds
            // the last loaded list; it is filled here only if a filter runs before any load.
            friendList.value!!.let {
                if(friendListCopy.isEmpty()){
                    it.forEach {item->
                        friendListCopy.add(item)
                    }
                }
                it.clear()
                it.addAll(friendListCopy.filter { item->
                    item.userProfile.nickName.contains(name)
                })
                // Sets the same instance back. This uses setValue, so it must run on the main
                // thread.
                friendList.value = it
            }
        }
    }

    fun restoreList(){
        // Before the first load the copy is empty, and this leaves the shown list empty.
        friendList.value!!.let {
            it.clear()
            it.addAll(friendListCopy)
            friendList.value = it
        }
    }

    /**
     * 获取好友列表
     */
    fun getFriendList(){
        // On success the SDK list replaces friendList's contents and the snapshot. On error both
        // are left as they were, and only the error state is posted.
        V2TIMManager.getFriendshipManager().getFriendList(object:V2TIMValueCallback<List<V2TIMFriendInfo>>{
            override fun onSuccess(friends: List<V2TIMFriendInfo>) {
                LogUtils.d("获取好友列表成功：${friends.toJson()}")
                val list = friendList.value
                list?.clear()
                // Sorts by the upper-cased first pinyin letter of each nickname. sortedBy is
                // stable, so friends that share a letter keep the SDK's order.
                friends.sortedBy {item->
                    PinyinUtils.getPinyinFirstLetter(item.userProfile.nickName).uppercase(Locale.getDefault())
                }.forEach {item->
                    list?.add(item)
                }
                // Refreshes the snapshot from the freshly sorted list, so a later filter or
                // restore works on current data and its order.
                friendListCopy.clear()
                friendListCopy.addAll(list!!)
                // Posts the instance it just mutated. This is safe for setValue-free callers only
                // because posting happens on the main thread later.
                friendList.postValueAndSuccess(list)
            }

            override fun onError(code: Int, desc: String?) {
                LogUtils.e("获取好友列表失败: $desc($code)")
                friendList.postError("获取好友列表失败: $desc($code)")
            }
        })
    }



    /**
     * 添加好友
     */
    fun addFriend(friendId:String,remark:String){
        val application = V2TIMFriendAddApplication(friendId)
        application.addWording = remark
        // Loading is posted before the request so the UI can show progress while the SDK call is
        // pending.
        addFriendResult.postLoading()
        V2TIMManager.getFriendshipManager().addFriend(application,object:V2TIMValueCallback<V2TIMFriendOperationResult>{
            override fun onSuccess(result: V2TIMFriendOperationResult) {
                LogUtils.d("发送好友申请：friendId: $friendId 返回： ${result.toJson()}")
                // Success is posted for every resultCode, including refusals, so observers must
                // check result.resultCode themselves. The toast below maps the listed codes to
                // specific messages and any other code to a generic "application sent" message.
                addFriendResult.postValueAndSuccess(result)
                when(result.resultCode){
                    30516->ToastUtils.showShort("对方的加好友验证方式是不允许任何人添加自己为好友")
                    30515->ToastUtils.showShort("对方在自己的黑名单中，不允许加好友")
                    31804->ToastUtils.showShort("请求的用户帐号不存在")
                    30525->ToastUtils.showShort("自己在对方的黑名单中，不允许加好友")
                    30014->ToastUtils.showShort("对方的好友数已达系统上限")
                    30540->ToastUtils.showShort("请勿频繁发起添加好友请求")
                    30539->ToastUtils.showShort("已发送申请，等待对方同意")
                    else->ToastUtils.showShort("已发送好友申请")
                }
            }

            override fun onError(code: Int, desc: String) {
                LogUtils.e("发送好友申请失败：$desc($code)")
                addFriendResult.postError(desc)
            }
        })
    }

    /**
     * 删除好友
     */
    fun deleteFriend(ids:List<String>){
        deleteFriendResult.postLoading()
        // All ids are sent in one request. A single success covers the whole batch; per-id results
        // in the list are not checked.
        V2TIMManager.getFriendshipManager().deleteFromFriendList(ids, 2,object:
            V2TIMValueCallback<List<V2TIMFriendOperationResult>> {
            override fun onSuccess(results: List<V2TIMFriendOperationResult>) {
                LogUtils.d("删除好友成功")
                deleteFriendResult.postValueAndSuccess("")
                // Posting DeleteFriend makes every FriendVM that ran init reload its list. The
                // second event carries an empty string only as a signal.
                LiveEventBus.get<Any>(ImEvent.DeleteFriend).post(ids)
                LiveEventBus.get<Any>(ImEvent.UpdateConversation).post("")
            }

            override fun onError(code: Int, desc: String?) {
                LogUtils.e("删除好友失败 $desc($code)")
                deleteFriendResult.postError("删除好友失败 $desc($code)")
            }

        })
    }


    /**
     * 同意好友申请
     */
    fun acceptFriend(application: V2TIMFriendApplication){
        acceptFriendResult.postLoading()
        // Any success or failure is reported only through acceptFriendResult; the shown friend
        // list is not reloaded here.
        V2TIMManager.getFriendshipManager().acceptFriendApplication(application,1,object : V2TIMValueCallback<V2TIMFriendOperationResult>{
            override fun onSuccess(result: V2TIMFriendOperationResult) {
                LogUtils.d("同意好友请求成功")
                acceptFriendResult.postValueAndSuccess(result)
            }

            override fun onError(code: Int, desc: String?) {
                LogUtils.e("同意好友请求失败 : $desc($code)")
                acceptFriendResult.postError("同意好友请求失败 : $desc($code)")
            }
        })
    }

    /**
     * 拒绝好友申请
     */
    fun refuseFriend(application: V2TIMFriendApplication){
        refuseFriendResult.postLoading()
        // Works like acceptFriend: loading first, then either the SDK result or a formatted error
        // message.
        V2TIMManager.getFriendshipManager().refuseFriendApplication(application,object:V2TIMValueCallback<V2TIMFriendOperationResult>{
            override fun onSuccess(result: V2TIMFriendOperationResult) {
                LogUtils.d("拒绝好友请求成功")
                refuseFriendResult.postValueAndSuccess(result)
            }

            override fun onError(code: Int, desc: String?) {
                LogUtils.e("拒绝好友请求失败 : $desc($code)")
                refuseFriendResult.postError("拒绝好友请求失败 : $desc($code)")
            }
        })
    }

    /**
     * 删除好友申请
     */
    fun deleteFriendApplication(application: V2TIMFriendApplication){
        deleteFriendApplicationResult.postLoading()
        // The SDK callback here returns no data, so success posts an empty string, as
        // deleteFriendResult does.
        V2TIMManager.getFriendshipManager().deleteFriendApplication(application,object:V2TIMCallback{
            override fun onSuccess() {
                deleteFriendApplicationResult.postValueAndSuccess("")
            }

            override fun onError(code: Int, desc: String?) {
                LogUtils.e("删除请求失败 : $desc($code)")
                deleteFriendApplicationResult.postError("删除请求失败 : $desc($code)")
            }

        })
    }


    /**
     * 设置请求已读
     */
    fun setFriendApplicationRead(){
        // Unlike the other operations, no loading state is posted first, so observers see only the
        // final success or error.
        V2TIMManager.getFriendshipManager().setFriendApplicationRead(object:V2TIMCallback{
            override fun onSuccess() {
                setFriendApplicationReadResult.postValueAndSuccess("")
                // Runs only after the read flag is set and the success is posted, so anything it
                // fetches sees the applications already marked read.
                ImVM.getFriendApplicationInfo()
            }

            override fun onError(code: Int, desc: String?) {
                LogUtils.e("设置请求已读失败 : $desc($code)")
                setFriendApplicationReadResult.postError("设置请求已读失败 : $desc($code)")
            }
        })
    }

}
