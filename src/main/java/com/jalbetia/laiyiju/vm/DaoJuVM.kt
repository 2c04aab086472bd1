/*
 * Fetches two server lists: the DaoJu store list into daojuList, and pages of GiftRecord from the
 * gift detail endpoint, which load requests with the inherited page and pageSize and hands to
 * processData.
 */
package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.livedata.StateLiveData
import com.lxj.androidktx.okhttp.get
import com.lxj.androidktx.okhttp.http
import com.jalbetia.laiyiju.global.BaseResponse
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DaoJuVM : PagerListVM<GiftRecord>() {

    val daojuList = StateLiveData<ArrayList<DaoJu>>()

    init {
        // Seeded with an empty list so observers read a non-null value before the first fetch
        // completes.
        daojuList.value = ArrayList()
    }

    fun getDaoJuList() {
        daojuList.launchAndSmartPost {
            "prop/getStores".http()
                .get<BaseResponse<ArrayList<DaoJu>>>()
                .await()?.model
        }
    }

    override fun load() {
        GlobalScope.launch {
            val response = "gift/getGiveDtl".http()
                .params(mapOf("pageNum" to page, "pageSize" to pageSize))
                .get<BaseResponse<ListWrapper<GiftRecord>>>()
                .await()
            // A null response passes a null model on to processData.
            processData(response?.model)
        }
    }
}
