/*
 * Keeps one shared map from group ID to the face URLs of up to nine members for each group the
 * user has joined. load() fetches the joined-group list and calls getOrUpdate for each group.
 * getOrUpdate fills in an empty entry at once, then replaces it with URLs from the member list and
 * posts the whole map as a success. A failed group-list fetch posts an error; a failed member
 * fetch changes nothing.
 */
package com.jalbetia.laiyiju.vm.im

import com.blankj.utilcode.util.LogUtils
import com.lxj.androidktx.core.toJson
import com.lxj.androidktx.livedata.StateLiveData
import com.tencent.imsdk.v2.V2TIMGroupInfo
import com.tencent.imsdk.v2.V2TIMGroupMemberInfoResult
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMValueCallback

object GroupAvatarVM {
    val groupMemberAvatars = StateLiveData<HashMap<String, ArrayList<String>>>()

    init {
        // getOrUpdate reads value with !!, so this map must be in place before any call.
        groupMemberAvatars.value = hashMapOf()
    }

    fun load() {
        V2TIMManager.getGroupManager().getJoinedGroupList(object : V2TIMValueCallback<List<V2TIMGroupInfo>> {
            override fun onSuccess(list: List<V2TIMGroupInfo>) {
                LogUtils.d("获取群组列表成功 size: ${list.size}  list: ${list.toJson()}")
                for (group in list) {
                    getOrUpdate(group.groupID)
                }
            }

            override fun onError(code: Int, desc: String?) {
                groupMemberAvatars.postError("获取群组列表失败 $desc($code)")
            }
        })
    }

    fun getOrUpdate(groupId: String) {
        val value = groupMemberAvatars.value!!
        // A non-empty list from an earlier fetch stays visible until the new result replaces it.
        if (value[groupId].isNullOrEmpty()) {
            value[groupId] = arrayListOf()
        }
        V2TIMManager.getGroupManager().getGroupMemberList(groupId, 0, 0, object : V2TIMValueCallback<V2TIMGroupMemberInfoResult> {
            override fun onSuccess(result: V2TIMGroupMemberInfoResult) {
                val value = groupMemberAvatars.value!!
                val avatars: ArrayList<String> = arrayListOf()
                // Members are kept in the order returned, so a 30-member group yields its first 9
                // URLs.
                result.memberInfoList.take(9).forEach {
                    avatars.add(it.faceUrl)
                }
                value[groupId] = avatars
                // The same map holding every group is posted, so observers receive all groups, not
                // only this one.
                groupMemberAvatars.postValueAndSuccess(value)
            }

            override fun onError(code: Int, desc: String) {
            }
        })
    }
}
