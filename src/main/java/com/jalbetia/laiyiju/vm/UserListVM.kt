/*
 * Loads paged user lists (follows, fans or visitors) and runs a keyword user search. The scene
 * field picks which endpoint load calls, and page and pageSize come from PagerListVM. Search
 * results go to their own StateLiveData, separate from the paged list.
 */
package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.livedata.StateLiveData
import com.lxj.androidktx.okhttp.get
import com.lxj.androidktx.okhttp.http
import com.jalbetia.laiyiju.global.BaseResponse
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class UserListVM : PagerListVM<User>() {
    companion object {
        const val FocusList  = "FocusList"
        const val FansList   = "FansList"
        /** 最近访客列表，数据来源 im/visitor/list */
        const val VisitorList = "VisitorList"
    }

    /**
     * Set this before calling load; any value other than FocusList or FansList loads the visitor
     * list.
     */
    var scene = FocusList

    /** 用户搜索结果 */
    val searchResult = StateLiveData<ArrayList<User>>()

    /**
     * Starts with an empty list, so observers get a list before the first search.
     */
    init { searchResult.value = arrayListOf() }

    override fun load() {
        GlobalScope.launch {
            val url = when (scene) {
                FocusList -> "im/follow/follows"
                FansList  -> "im/follow/fans"
                else      -> "im/visitor/list"   // VisitorList 及其他
            }
            val response = url.http()
                .params(
                    mapOf(
                        "pageNum" to page,
                        "pageSize" to pageSize
                    )
                )
                .get<BaseResponse<ListWrapper<User>>>()
                .await()
            // A null response passes a null model on to processData.
            processData(response?.model)
        }
    }

    fun searchUsers(keyword: String) {
        searchResult.launchAndSmartPost {
            val res = "user/search".http()
                .params(mapOf("content" to keyword))
                .get<BaseResponse<ArrayList<User>>>()
                .await()
            // On an error response, the message is posted as an error and the block returns null
            // instead of a model.
            if (res != null && res.isError()) {
                searchResult.postError(res.msg)
                null
            } else {
                res?.model
            }
        }
    }

    fun clearSearchUsers() {
        searchResult.postEmpty()
    }
}
