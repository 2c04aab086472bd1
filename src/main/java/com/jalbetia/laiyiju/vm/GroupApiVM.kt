/*
 * Sends group create and delete requests to the im/group endpoints. Each call starts a coroutine
 * that posts the parameters and awaits a BaseResponse, but the response is discarded, so callers
 * get no outcome.
 */
package com.jalbetia.laiyiju.vm

import androidx.lifecycle.ViewModel
import com.lxj.androidktx.okhttp.http
import com.lxj.androidktx.okhttp.post
import com.jalbetia.laiyiju.global.BaseResponse
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class GroupApiVM : ViewModel() {
    fun addGroup(groupId: String, nOwer: String, name: String, memberIds: List<String>) {
        // Because this runs on GlobalScope, it is not tied to this ViewModel's lifecycle, and the
        // function returns before the post completes.
        GlobalScope.launch {
            "im/group/add".http()
                .params(
                    mapOf(
                        "id" to groupId,
                        "nOwer" to nOwer,
                        "sName" to name,
                        "sNotice" to "",
                        "members" to memberIds
                    ), true
                )
                .post<BaseResponse<Any>>().await()
        }
    }

    /**
     * All ids go in one request.
     */
    fun delGroup(ids: List<String>) {
        GlobalScope.launch {
            "im/group/del".http()
                .params(mapOf("ids" to ids), true)
                .post<BaseResponse<Any>>().await()
        }
    }
}
