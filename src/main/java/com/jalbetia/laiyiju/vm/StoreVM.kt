/*
 * Loads pages of store items from prop/getStores, using the page and pageSize of PagerListVM, and
 * passes the result to processData.
 */
package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.okhttp.get
import com.lxj.androidktx.okhttp.http
import com.jalbetia.laiyiju.global.BaseResponse
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class StoreVM :PagerListVM<Store>(){
    override fun load() {
      GlobalScope.launch {
          val response = "prop/getStores".http()
              .params(mapOf("pageNum" to page, "pageSize" to pageSize))
              .get<BaseResponse<ListWrapper<Store>>>().await()
          // processData gets null when either the response or its model is null.
          processData(response?.model)
      }
    }
}
