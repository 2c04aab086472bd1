/*
 * Fetches topics from the "topic/my" endpoint in two ways. load() requests one page using the
 * inherited page and pageSize and passes the response's model to processData. getMyLimitTopics()
 * fetches without paging params and publishes at most five topics through myLimitTopicData.
 */
package com.jalbetia.laiyiju.vm

import com.blankj.utilcode.util.ThreadUtils
import com.lxj.androidktx.livedata.StateLiveData
import com.lxj.androidktx.okhttp.get
import com.lxj.androidktx.okhttp.http
import com.jalbetia.laiyiju.global.BaseResponse
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MyTopicVM : PagerListVM<SnsTopic>() {

    val myLimitTopicData = StateLiveData<ArrayList<SnsTopic>>()

    init {
        // Starts with an empty list, so getMyLimitTopics can clear and refill this same instance.
        myLimitTopicData.value = ArrayList()
    }

    override fun load() {
        GlobalScope.launch {
            val response = "topic/my".http()
                .params(mapOf("pageNum" to page, "pageSize" to pageSize))
                .get<BaseResponse<ListWrapper<SnsTopic>>>().await()
            processData(response?.model)
        }
    }

    fun getMyLimitTopics() {
        GlobalScope.launch {
            val list = myLimitTopicData.value
            // A null response, model or list yields an empty list, so the posted data ends up
            // emptied.
            val topics =
                "topic/my".http().get<BaseResponse<ListWrapper<SnsTopic>>>().await()?.model?.list
                    ?: arrayListOf()
            // The list is the one the UI holds, so it is refilled on the main thread.
            ThreadUtils.runOnUiThread {
                list?.clear()
                // keep at most the first five topics
                if (topics.size>5){
                    list?.addAll(topics.subList(0,5))
                }else{
                    list?.addAll(topics)
                }
                myLimitTopicData.postValue(list)
            }
        }
    }
}
