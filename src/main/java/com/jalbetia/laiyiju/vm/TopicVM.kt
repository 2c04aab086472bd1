/*
 * Fetches social topics over HTTP and publishes each result through its own StateLiveData. Paged
 * lists come from load(), which picks an endpoint by scene and hands the reply to processData from
 * PagerListVM, so scene and clsId must be set before load runs. Single calls such as join, create,
 * search and detail each wrap one request in launchAndSmartPost. searchResult and
 * limitHotTopicData start as empty lists so their value can be read and changed directly.
 */
package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.livedata.StateLiveData
import com.lxj.androidktx.okhttp.get
import com.lxj.androidktx.okhttp.http
import com.lxj.androidktx.okhttp.post
import com.jalbetia.laiyiju.global.BaseResponse
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TopicVM : PagerListVM<SnsTopic>() {
    companion object {
        const val HotScene = "HotScene"
        const val ListScene = "ListScene"
    }

    var scene = ListScene

    val searchResult = StateLiveData<ArrayList<SnsTopic>>()

    val limitHotTopicData = StateLiveData<ArrayList<SnsTopic>>()

    val joinResult = StateLiveData<Int>()

    val unJoinResult = StateLiveData<Int>()

    val createResult = StateLiveData<SnsTopic>()

    init {
        searchResult.value = arrayListOf()
        limitHotTopicData.value = arrayListOf()
    }

    /**
     * On success the given position is posted back so the caller can update that row, e.g.
     * joinTopic(id, 4) posts 4; -1 is posted when no position is given.
     */
    fun joinTopic(topicId: String, position: Int = -1) = joinResult.launchAndSmartPost {
        val res = "topic/joinTopic".http()
            .params(mapOf("topicId" to topicId))
            .post<BaseResponse<Boolean>>().await()
        // No reply, or an explicit false model, counts as a failure.
        if (res == null || res.model == false) {
            joinResult.postError(res?.msg)
            return@launchAndSmartPost null
        }
        position
    }

    fun unjoinTopic(topicId: String, position: Int = -1) = unJoinResult.launchAndSmartPost {
        val res = "topic/cancelJoinTopic".http()
            .params(mapOf("topicId" to topicId))
            .post<BaseResponse<Boolean>>().await()
        if (res == null || res.model == false) {
            unJoinResult.postError(res?.msg)
            return@launchAndSmartPost null
        }
        position
    }

    /**
     * Only a reply flagged as an error posts an error; a missing reply passes through as a null
     * result without postError.
     */
    fun createTopic(name: String) = createResult.launchAndSmartPost {
        val res = "topic/addTopic".http()
            .params(mapOf("topicName" to name))
            .post<BaseResponse<SnsTopic>>().await()
        if (res != null && res.isError()) {
            createResult.postError(res.msg)
            return@launchAndSmartPost null
        }
        // The returned topic takes the name that was sent, replacing whatever name the server put
        // in it.
        res?.model?.apply {
            this.name = name
        }
    }

    override fun load() {
        GlobalScope.launch {
            val params = hashMapOf<String, Any>("page" to page, "pageSize" to pageSize)
            var url = "topic/getHotTopic"
            // ListScene adds the category id and switches to the category endpoint; HotScene pages
            // the hot topics with no category.
            if (scene == ListScene) {
                params["clsId"] = clsId
                url = "topic/getClsTopics"
            }

            val response = url.http()
                .params(params)
                .get<BaseResponse<ListWrapper<SnsTopic>>>().await()
            processData(response?.model)
        }
    }

    /**
     * Read by load() only in ListScene; left empty, the category parameter is sent blank.
     */
    var clsId = ""

    val excitingTopicResult = StateLiveData<ArrayList<SnsTopic>>()

    fun getExcitingTopic() = excitingTopicResult.launchAndSmartPost {
        "topic/getExcitingTopic".http()
            .get<BaseResponse<ArrayList<SnsTopic>>>().await()?.model
    }

    fun getLimitHotTopics(getFull: Boolean = true) {
        GlobalScope.launch {
            limitHotTopicData.postLoading()
            val res = "topic/getHotTopic".http()
                .get<BaseResponse<ArrayList<SnsTopic>>>().await()?.model ?: arrayListOf()
            // The non-null assertion relies on the init block; the same list instance is cleared,
            // refilled and posted again.
            limitHotTopicData.value!!.apply {
                clear()
                if (res.isNotEmpty()) {
                    // keep only the first three topics unless the full list is requested
                    if (getFull)
                        addAll(res)
                    else {
                        // With getFull false, 5 topics keep the first 3, while 2 topics are kept
                        // as they are.
                        if (res.size > 3) addAll(res.subList(0, 3))
                        else addAll(res)
                    }
                }
                limitHotTopicData.postValueAndSuccess(this)
            }
        }
    }

    val topicCateData = StateLiveData<ArrayList<TopicCate>>()

    fun getTopicCates() = topicCateData.launchAndSmartPost {
        "topic/getTopicCls".http()
            .get<BaseResponse<ArrayList<TopicCate>>>().await()?.model
    }

    fun searchTopic(keyword: String) {
        // An empty keyword sends no request and leaves the previous results in place.
        if (keyword.isEmpty()) return
        searchResult.launchAndSmartPost {
            "topic/searchTopic".http()
                .params(mapOf("keyword" to keyword))
                .get<BaseResponse<ArrayList<SnsTopic>>>().await()?.model
        }
    }

    val topicDetail = StateLiveData<SnsTopic>()
    fun getTopicDetail(id: String) = topicDetail.launchAndSmartPost {
        "topic/getTopicDetail".http()
            .params(mapOf("topicId" to id))
            .get<BaseResponse<SnsTopic>>().await()?.model
    }

}
