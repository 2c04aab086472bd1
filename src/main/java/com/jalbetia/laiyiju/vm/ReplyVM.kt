/*
 * Fetches one page of replies to a comment with a GET request and passes the result to the
 * inherited paging logic.
 */
package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.okhttp.get
import com.lxj.androidktx.okhttp.http
import com.jalbetia.laiyiju.global.BaseResponse
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ReplyVM: PagerListVM<Reply>(){

  /**
   * Set this before load runs, because each request sends it as a parameter.
   */
  var commentId=0

  override fun load() {
    GlobalScope.launch {
      val response="moment/comment/listReplies".http()
        .params(
          mapOf(
            "commentId" to commentId,
            "pageNum" to page,
            "pageSize" to pageSize
          )
        ).get<BaseResponse<ListWrapper<Reply>>>().await()
      // Null is passed when the response itself is null.
      processData(response?.model)
    }
  }


}
