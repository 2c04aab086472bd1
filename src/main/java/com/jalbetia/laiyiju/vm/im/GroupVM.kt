/*
 * Wraps the Tencent IM V2TIM group manager for screens. Each public method posts loading on a
 * StateLiveData, calls the SDK asynchronously, and from the callback posts either an error string
 * or a success value. groupList and memberList each keep one ArrayList instance that is cleared
 * and refilled in place. groupListCopy and memberListCopy hold the unfiltered contents that name
 * searches filter from and restore. Member loading is paged through nextSeq and hasMore, mutating
 * calls broadcast ImEvent messages on LiveEventBus, and init subscribes this instance to the
 * events that reload the group list.
 */
package com.jalbetia.laiyiju.vm.im

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.blankj.utilcode.util.LogUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.core.toJson
import com.lxj.androidktx.livedata.StateLiveData
import com.jalbetia.laiyiju.vm.GroupApiVM
import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMCreateGroupMemberInfo
import com.tencent.imsdk.v2.V2TIMGroupInfo
import com.tencent.imsdk.v2.V2TIMGroupInfoResult
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo
import com.tencent.imsdk.v2.V2TIMGroupMemberInfoResult
import com.tencent.imsdk.v2.V2TIMGroupMemberOperationResult
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMValueCallback

/**
 * Each instance holds its own list, cache and paging state, so separate GroupVM instances page and
 * filter independently and share only the bus events.
 */
class GroupVM : ViewModel() {
    //群成员列表分页参数
    var nextSeq = 0L

    //加入的群列表
    val groupList: StateLiveData<ArrayList<V2TIMGroupInfo>> = StateLiveData()

    //群成员列表
    val memberList: StateLiveData<ArrayList<V2TIMGroupMemberFullInfo>> = StateLiveData()

    //群列表数据缓存
    val groupListCopy = ArrayList<V2TIMGroupInfo>()

    //群成员列表数据缓存
    val memberListCopy = ArrayList<V2TIMGroupMemberFullInfo>()

    //群成员是否还有下页数据
    var hasMore = true

    /**
     * Both lists get an empty instance first, because every callback and filter below reaches the
     * list through value!! and mutates that same instance instead of creating a new one.
     */
    init {
        groupList.value = arrayListOf()
        memberList.value = arrayListOf()
    }

    //群信息
    val groupInfo: StateLiveData<V2TIMGroupInfo> = StateLiveData()

    //创建群结果
    val createGroupResult = StateLiveData<Any>()

    //修改群信息返回结果
    val setGroupInfoResult = StateLiveData<String>()

    //群邀请成员返回结果
    val inviteMembersResult: StateLiveData<Any> = StateLiveData<Any>()

    //删除群成员结果
    val deleteMembersResult: StateLiveData<Any> = StateLiveData<Any>()

    //群组退出结果（主动退群）
    val quitResult: StateLiveData<Any> = StateLiveData<Any>()

    //群组解散结果（群主解散）
    val dismissResult: StateLiveData<Any> = StateLiveData<Any>()

    //群主转让结果
    var transferResult: StateLiveData<Any> = StateLiveData<Any>()

    //群组加入结果（主动加群）
    var joinResult: StateLiveData<Any> = StateLiveData<Any>()
    /**
     * 初始化群组列表
     */
    fun init(owner: LifecycleOwner) {
        // The observers are bound to the owner's lifecycle, and each call of init registers
        // another set of three, so calling it twice with a live owner makes a single event load
        // the list twice.
        LiveEventBus.get<Any>(ImEvent.ReloadGroupList).observe(owner, Observer {
            getGroupList()
        })
        LiveEventBus.get<Any>(ImEvent.QuitGroup).observe(owner, Observer {
            getGroupList()
        })
        LiveEventBus.get<Any>(ImEvent.DismissGroup).observe(owner, Observer {
            getGroupList()
        })
        // The first load runs right away, independent of any event.
        getGroupList()
    }

    //获取群列表
    fun getGroupList() {
        // Observers see loading until the SDK callback posts either the error text or the
        // refreshed list.
        groupList.postLoading()
        V2TIMManager.getGroupManager().getJoinedGroupList(object : V2TIMValueCallback<List<V2TIMGroupInfo>> {
            override fun onError(code: Int, desc: String?) {
                LogUtils.e("获取群组列表失败 $desc($code)")
                groupList.postError("获取群组列表失败 $desc($code)")
            }

            override fun onSuccess(list: List<V2TIMGroupInfo>) {
                LogUtils.d("获取群组列表成功 size: ${list.size}  list: ${list.toJson()}")
                // The SDK's list is not posted as is. The existing instance is cleared and
                // refilled, so any holder of the previous value sees the new contents.
                groupList.value!!.run {
                    clear()
                    // Groups whose ID starts with this prefix never reach groupList or the cache,
                    // so a search cannot find them either.
                    addAll(list.filter { !it.groupID.startsWith("GAMEROOM_CHAT") })  //过滤聊天室
                    // the unfiltered copy follows each load, so a search and its restore use it
                    groupListCopy.clear()
                    groupListCopy.addAll(this)
                    // Example: 5 joined groups, 2 of them chat rooms, leave 3 entries in both
                    // groupList and groupListCopy.
                    groupList.postValueAndSuccess(this)
                }
            }
        })
    }

    /**
     * 在已加入的群列表中查找群
     */
    fun filterGroupByName(name: String) {
        // An empty query undoes a search, and any non-empty text filters from the cache.
        if (name.isEmpty()) {
            restoreGroupList()
        } else {
            groupList.value!!.run {
                if (groupListCopy.isEmpty()) {
                    // Each load refills the cache; here it is filled only if a filter runs before
                    // any load. Repeated filtering then searches the full list, not the result of
                    // the previous filter.
                    forEach { groupListCopy.add(it) }
                }
                clear()
                // Matching is a case-sensitive substring test on groupName. For the query "ab",
                // "Lab" matches and "AB" does not.
                addAll(groupListCopy.filter { it.groupName.contains(name) })
                // Assigning value must happen on the main thread. It re-sends the same instance so
                // observers are told about the in-place change.
                groupList.value = this
            }
        }
    }

    /**
     * 恢复群列表的数据
     */
    fun restoreGroupList() {
        // The cache is copied back into the same list instance. If no load or filter has filled
        // the cache yet, the list ends up empty.
        groupList.value!!.run {
            clear()
            addAll(groupListCopy)
            groupList.value = this
        }
    }

    /**
     * 在群组列表中查找群成员
     */
    fun filterMemberByName(name: String) {
        if (name.isEmpty()) {
            restoreMemberList()
        } else {
            memberList.value!!.run {
                if (memberListCopy.isEmpty()) {
                    // Unlike the group cache, memberListCopy is filled only here, on the first
                    // filter while it is empty, and no member load refreshes it. Later filters
                    // search the members captured at that moment.
                    forEach { memberListCopy.add(it) }
                }
                clear()
                // The same case-sensitive substring match as for groups, here on nickName.
                addAll(memberListCopy.filter { it.nickName.contains(name) })
                memberList.value = this
            }
        }
    }

    /**
     * 恢复群成员列表的数据
     */
    fun restoreMemberList() {
        memberList.value!!.run {
            clear()
            addAll(memberListCopy)
            memberList.value = this
        }
    }

    //获取群成员列表（以分页的方式）
    fun getMemberList(groupId: String, firstPage: Boolean = true) {
        // Passing firstPage false keeps the stored offset, so the call appends the next page.
        // Example: a first call returns nextSeq 50 and hasMore becomes true. A second call with
        // firstPage false then asks from 50 and appends.
        if (firstPage) nextSeq = 0L
        memberList.postLoading()
        // The second argument 0 is the same value the other page queries in this class pass. The
        // third argument is the paging offset.
        V2TIMManager.getGroupManager().getGroupMemberList(groupId, 0, nextSeq, object : V2TIMValueCallback<V2TIMGroupMemberInfoResult> {
            override fun onError(code: Int, desc: String) {
                LogUtils.e("获取群成员失败 : $desc($code)")
                memberList.postError("获取群成员失败 : $desc($code)")
            }

            override fun onSuccess(result: V2TIMGroupMemberInfoResult) {
                memberList.value!!.run {
                    // A returned nextSeq of 0 means the SDK reports no further page.
                    hasMore = result.nextSeq > 0  //还有下页
                    // nextSeq is read before it is overwritten below, so it still holds the offset
                    // this request used. A value of 0 marks a first page, which replaces the list
                    // instead of appending.
                    if (nextSeq == 0L) clear()  //第一页
                    addAll(result.memberInfoList)
                    LogUtils.d("获取群成员列表成功 ${toJson()}")
                    nextSeq = result.nextSeq
                    memberList.postValueAndSuccess(this)
                }
            }
        })
    }

    /**
     * 获取第一页数据，同时获取群主
     */
    fun getFirstPageMembersWithOwner(groupId: String, owner: String) {
        // This always fetches from offset 0. The nextSeq stored below lets getMemberList(groupId,
        // false) continue paging from this point.
        memberList.postLoading()
        V2TIMManager.getGroupManager().getGroupMemberList(groupId, 0, 0, object : V2TIMValueCallback<V2TIMGroupMemberInfoResult> {
            override fun onError(code: Int, desc: String) {
                LogUtils.e("获取群成员失败 : $desc($code)")
                memberList.postError("获取群成员失败 : $desc($code)")
            }

            override fun onSuccess(result: V2TIMGroupMemberInfoResult) {
                memberList.value!!.run {
                    // The list is cleared here, before the nested owner query, so both nested
                    // callbacks start from an empty list. The paging state follows this first page.
                    clear()
                    hasMore = result.nextSeq > 0
                    nextSeq = result.nextSeq
                    // When the owner is already on the first page, no second request is made.
                    if (result.memberInfoList.any { it.userID == owner }) {  //当群主在首页中
                        addAll(result.memberInfoList)
                        // Sorting by a Boolean descending puts true first, and the sort is stable,
                        // so only the owner moves: [a, owner, b] becomes [owner, a, b].
                        sortByDescending { it.userID == owner }  //群主在第一个
                        LogUtils.d("获取群成员列表成功 ${toJson()}")
                        memberList.postValueAndSuccess(this)
                    } else {  //群主不在首页
                        // This nested query passes 1 where the page queries pass 0, and the first
                        // entry of its result is placed as the owner. Both branches add the first
                        // page only after the nested call returns, so loading stays posted until
                        // then.
                        V2TIMManager.getGroupManager().getGroupMemberList(groupId, 1, 0, object : V2TIMValueCallback<V2TIMGroupMemberInfoResult> {
                            override fun onError(code: Int, desc: String) {
                                LogUtils.e("获取群主失败 : $desc($code)")
                                memberList.value!!.run {
                                    // On failure the first page is shown without the owner, and
                                    // observers get success rather than an error.
                                    addAll(result.memberInfoList) //获取失败就将第一页的数据先显示出来
                                    LogUtils.d("获取群成员列表成功 ${toJson()}")
                                    memberList.postValueAndSuccess(this)
                                }
                            }

                            override fun onSuccess(ownerResult: V2TIMGroupMemberInfoResult) {
                                memberList.value!!.run {
                                    // The owner is added before the first page, so it lands at
                                    // index 0. An empty owner result leaves just the first page.
                                    if (!ownerResult.memberInfoList.isNullOrEmpty()) add(ownerResult.memberInfoList[0])  //将群主插入第一个
                                    addAll(result.memberInfoList)  //将第一页数据添加到结尾
                                    LogUtils.d("获取群成员列表成功 ${toJson()}")
                                    memberList.postValueAndSuccess(this)
                                }
                            }
                        })
                    }
                }
            }
        })
    }

    //获取群全部成员信息（不过滤第一页数据和群主）
    fun getAllMemberList(groupId: String) {
        // Loading is posted once here and not again for each recursive page request.
        memberList.postLoading()
        //获取全部成员
        getAllMemberListInner(groupId, 0)
    }

    /**
     * nextSeq and hasMore are left untouched, so this full load does not affect getMemberList
     * paging.
     */
    private fun getAllMemberListInner(groupId: String, seq: Long) {
        V2TIMManager.getGroupManager().getGroupMemberList(groupId, 0, seq, object : V2TIMValueCallback<V2TIMGroupMemberInfoResult> {
            override fun onError(code: Int, desc: String) {
                LogUtils.e("获取群成员失败 : $desc($code)")
                memberList.postError("获取群成员失败 : $desc($code)")
            }

            override fun onSuccess(result: V2TIMGroupMemberInfoResult) {
                memberList.value!!.run {
                    // The first page replaces the list and each later page is appended, and the
                    // call recurses with the returned offset. Observers see loading until the last
                    // page (nextSeq 0) arrives, and then the whole list is posted once.
                    if (seq == 0L) clear()
                    addAll(result.memberInfoList)
                    // Example: the first call (seq 0) returns nextSeq 100, so a second call asks
                    // from 100 and appends. When that call returns 0, the full list is posted. A
                    // failure on any page posts an error and stops the recursion, and the pages
                    // already added stay in the list instance.
                    if (result.nextSeq > 0) {
                        getAllMemberListInner(groupId, result.nextSeq)
                    } else {
                        memberList.postValueAndSuccess(this)
                    }
                }
            }
        })
    }

    /**
     * 获取群信息
     */
    fun getGroupInfo(groupId: String) {
        // Unlike the other requests, no loading state is posted before this call, and the error is
        // posted without a message.
        V2TIMManager.getGroupManager().getGroupsInfo(
            listOf(groupId), object : V2TIMValueCallback<List<V2TIMGroupInfoResult>> {
                override fun onError(code: Int, desc: String?) {
                    LogUtils.e("获取群信息失败: $desc($code)")
                    groupInfo.postError()
                }

                override fun onSuccess(result: List<V2TIMGroupInfoResult>) {
                    // Only one ID is requested, so the first result entry is taken as that group's
                    // info.
                    groupInfo.postValueAndSuccess(result[0].groupInfo)
                    LogUtils.d("获取群信息成功 ${result.toJson()}")
                }
            })
    }

    /**
     * 创建群组
     */
    fun createGroup(groupName: String, intro: String = "", memberIds: List<String>) {
        // The group type is always the work type. Callers choose only the name, the introduction
        // and the initial members.
        val groupInfo = V2TIMGroupInfo()
        groupInfo.groupName = groupName
        groupInfo.groupType = V2TIMManager.GROUP_TYPE_WORK //工作群
        groupInfo.introduction = intro  //群简介
        createGroupResult.postLoading()
        val groupManager = V2TIMManager.getGroupManager()
        // Each member ID becomes a V2TIMCreateGroupMemberInfo that carries only the userID.
        val memberInfos = memberIds.map { V2TIMCreateGroupMemberInfo().apply { userID = it } }
        groupManager.createGroup(groupInfo, memberInfos, object : V2TIMValueCallback<String> {
            override fun onError(code: Int, desc: String) {
                LogUtils.e("群组创建失败 ：$desc($code)")
                createGroupResult.postError("群组创建失败 ：$desc($code)")
            }

            override fun onSuccess(groupID: String) {
                LogUtils.d("创建群组成功: $groupID")
                // The success value is the new group ID. It is posted before the follow-up calls
                // below, all of which run after the SDK has created the group.
                createGroupResult.postValueAndSuccess(groupID)
                // the backend keeps its own record of the group
                GroupApiVM().addGroup(groupID, ImVM.myId(), groupName, memberIds)
                GroupAvatarVM.getOrUpdate(groupID)
                // Every GroupVM whose init has run reloads its group list on this event, this
                // instance included.
                LiveEventBus.get<Any>(ImEvent.ReloadGroupList).post("")
            }
        })
    }

    /**
     * 修改群信息
     * @param groupId 群ID
     * @param avatar 头像URL
     * @param name 群昵称
     * @param introduction 群简介
     * @param notification 群公告
     * @param muteAll 全局禁言，不传值不修改禁言状态
     */
    fun setGroupInfo(groupId: String, avatar: String? = null, name: String? = null,
                     introduction: String? = null, notification: String? = null, muteAll: Boolean? = null) {
        // Only non-empty strings are copied into the update, so null and "" both leave that field
        // unchanged.
        val groupInfo = V2TIMGroupInfo().apply {
            this.groupID = groupId  //群ID
            if (!avatar.isNullOrEmpty()) this.faceUrl = avatar //群头像
            if (!name.isNullOrEmpty()) this.groupName = name  //群昵称
            if (!introduction.isNullOrEmpty()) this.introduction = introduction  //群简介
            if (!notification.isNullOrEmpty()) this.notification = notification  //群公告
            // A null muteAll skips the mute setting. True or false sets it explicitly.
            if (muteAll != null) this.setAllMuted(muteAll) //全员禁言
        }
        setGroupInfoResult.postLoading()
        V2TIMManager.getGroupManager().setGroupInfo(groupInfo, object : V2TIMCallback {
            override fun onError(code: Int, desc: String) {
                LogUtils.e("修改群资料失败 $desc($code)")
                setGroupInfoResult.postError("修改群资料失败 $desc($code)")
            }

            override fun onSuccess() {
                LogUtils.d("修改群资料成功")
                // The success value is the group ID, which tells observers which group was
                // updated.
                setGroupInfoResult.postValueAndSuccess(groupId)
            }
        })
    }

    /**
     * 邀请成员入群
     */
    fun inviteMember(groupId: String, ids: List<String>) {
        inviteMembersResult.postLoading()
        // The per-member results in the success list are not inspected. Any success posts an empty
        // string.
        V2TIMManager.getGroupManager().inviteUserToGroup(groupId, ids, object : V2TIMValueCallback<List<V2TIMGroupMemberOperationResult>> {
            override fun onError(code: Int, desc: String?) {
                LogUtils.e("邀请群成员失败 $desc($code)")
                inviteMembersResult.postError("邀请群成员失败 $desc($code)")
            }

            override fun onSuccess(result: List<V2TIMGroupMemberOperationResult>) {
                LogUtils.d("邀请群成员成功")
                inviteMembersResult.postValueAndSuccess("")
                LiveEventBus.get<String>(ImEvent.UpdateGroupInfo).post(groupId) //刷新群信息
                GroupAvatarVM.getOrUpdate(groupId) //刷新群头像
            }
        })
    }

    /**
     * 删除群成员
     */
    fun deleteMembers(groupId: String, ids: List<String>) {
        deleteMembersResult.postLoading()
        // The kick reason is sent as an empty string. As with invites, the per-member results are
        // not inspected.
        V2TIMManager.getGroupManager().kickGroupMember(groupId, ids, "", object : V2TIMValueCallback<List<V2TIMGroupMemberOperationResult>> {
            override fun onError(code: Int, desc: String?) {
                LogUtils.e("删除群成员失败 $desc($code)")
                deleteMembersResult.postError("删除群成员失败 $desc($code)")
            }

            override fun onSuccess(result: List<V2TIMGroupMemberOperationResult>) {
                LogUtils.d("删除群成员成功")
                deleteMembersResult.postValueAndSuccess("")
                LiveEventBus.get<String>(ImEvent.UpdateGroupInfo).post(groupId) //刷新群信息
                GroupAvatarVM.getOrUpdate(groupId) //刷新群头像
            }
        })
    }

    /**
     * 主动退群
     */
    fun quitGroup(groupId: String) {
        quitResult.postLoading()
        // Quitting goes through the V2TIMManager instance, not through the group manager.
        V2TIMManager.getInstance().quitGroup(groupId, object : V2TIMCallback {
            override fun onError(code: Int, desc: String?) {
                LogUtils.e("退出群组失败 $desc($code)")
                quitResult.postError("退出群组失败 $desc($code)")
            }

            override fun onSuccess() {
                LogUtils.d("退出群组成功")
                quitResult.postValueAndSuccess("")
                LiveEventBus.get<String>(ImEvent.UpdateConversation).post(groupId) //处理会话列表信息
                // In a GroupVM whose init has run, QuitGroup and ReloadGroupList below each call
                // getGroupList, so one quit triggers two list loads there.
                LiveEventBus.get<String>(ImEvent.QuitGroup).post(groupId)
                LiveEventBus.get<String>(ImEvent.UpdateGroupInfo).post(groupId) //刷新群信息
                LiveEventBus.get<String>(ImEvent.ReloadGroupList).post("") //刷新群组信息界面
            }
        })
    }

    /**
     * 解散群组（群主权限）
     */
    fun dismissGroup(groupId: String) {
        dismissResult.postLoading()
        // Like quitGroup, this posts both DismissGroup and ReloadGroupList, and each of them
        // reloads the group list in an initialised GroupVM.
        V2TIMManager.getInstance().dismissGroup(groupId, object : V2TIMCallback {
            override fun onError(code: Int, desc: String?) {
                LogUtils.e("解散群组失败 $desc($code)")
                dismissResult.postError("解散群组失败 $desc($code)")
            }

            override fun onSuccess() {
                LogUtils.d("解散群组成功")
                dismissResult.postValueAndSuccess("")
                LiveEventBus.get<String>(ImEvent.UpdateConversation).post(groupId) //处理会话列表信息
                LiveEventBus.get<String>(ImEvent.DismissGroup).post(groupId)
                LiveEventBus.get<String>(ImEvent.ReloadGroupList).post("") //刷新群组信息界面
            }
        })
    }

    /**
     * 转让群组（群主权限）
     */
    fun transferGroup(groupId: String, userId: String) {
        transferResult.postLoading()
        // Unlike invite and delete, a successful transfer does not refresh the group avatar.
        V2TIMManager.getGroupManager().transferGroupOwner(groupId, userId, object : V2TIMCallback {
            override fun onError(code: Int, desc: String?) {
                LogUtils.e("转让群组失败 $desc($code)")
                transferResult.postError("转让群组失败 $desc($code)")
            }

            override fun onSuccess() {
                LogUtils.d("转让群组成功")
                transferResult.postValueAndSuccess("")
                LiveEventBus.get<String>(ImEvent.UpdateConversation).post(groupId) //处理会话列表信息
                // No event in this class reloads the group list after a transfer. Only
                // conversation, transfer and group-info listeners are notified.
                LiveEventBus.get<String>(ImEvent.TransferGroup).post(groupId)
                LiveEventBus.get<String>(ImEvent.UpdateGroupInfo).post(groupId) //刷新群信息
            }
        })
    }


    /**
     * 加入群组（主动加群）
     */
    fun joinGroup(groupId: String) {
        joinResult.postLoading()
        // The join request is sent with an empty message. On success, the reload event lets
        // initialised instances show the new group.
        V2TIMManager.getInstance().joinGroup(groupId, "", object : V2TIMCallback {
            override fun onError(code: Int, desc: String?) {
                LogUtils.e("加入群组失败 $desc($code)")
                joinResult.postError("加入群组失败 $desc($code)")
            }

            override fun onSuccess() {
                LogUtils.d("加入群组成功")
                joinResult.postValueAndSuccess("")
                LiveEventBus.get<String>(ImEvent.UpdateConversation).post(groupId) //处理会话列表信息
                LiveEventBus.get<String>(ImEvent.ReloadGroupList).post("") //刷新群组信息界面
            }
        })
    }
}
