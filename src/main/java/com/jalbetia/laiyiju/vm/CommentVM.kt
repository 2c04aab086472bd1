/*
 * Loads a moment's comments page by page and sends new comments and replies over HTTP. `load` must
 * run after `momentId` is set, and it hands the list model to `processData`. `comment` and `reply`
 * stop with a toast on empty text. Otherwise each posts the current user's id with the text and
 * publishes the outcome through its own `StateLiveData`.
 */
package com.jalbetia.laiyiju.vm

import com.blankj.utilcode.util.ToastUtils
import com.lxj.androidktx.livedata.StateLiveData
import com.lxj.androidktx.okhttp.get
import com.lxj.androidktx.okhttp.http
import com.lxj.androidktx.okhttp.post
import com.jalbetia.laiyiju.global.BaseResponse
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CommentVM : PagerListVM<Comment>() {
    /**
     * 作品id
     */
    var momentId: String = ""

    /**
     * 对动态的评论结果
     */
    val commentResult = StateLiveData<String>()

    override fun load() {
        GlobalScope.launch {
            val response = "moment/comment/list".http()
                .params(mapOf("momentId" to momentId, "pageNum" to page, "pageSize" to pageSize))
                .get<BaseResponse<ListWrapper<Comment>>>().await()
            // A missing response passes a null model on.
            processData(response?.model)
        }
    }

    /**
     * 对动态评论
     */
    fun comment(comment: String, momentId: String, tagUid: Int) {
        if (comment.isEmpty()) {
            ToastUtils.showShort("评论内容不能为空")
            return
        }
        commentResult.launchAndSmartPost {
            var param = HashMap<String, Any>()
            param["comment"] = comment
            // The `?.` makes a missing user's id the string "null".
            param["commentUid"] = AppVM.userData.value?.id.toString()
            param["momentId"] = momentId
            param["tagType"] = 0
            param["tagUid"] = tagUid
            val res = "moment/comment/comment".http().params(param, true).post<BaseResponse<Any>>().await()
            // No reply is a failure too.
            if (res == null || !res.isSuccess()) {
                commentResult.postError(res?.msg)
                return@launchAndSmartPost null
            }
            // On success, the `momentId` argument is posted, not the field.
            momentId
        }
    }

    /**
     * 回复评论
     */
    val replyResult = StateLiveData<ReplyDto>()
    fun reply(replyDto: ReplyDto) {
        if (replyDto.content.isNullOrEmpty()) {
            ToastUtils.showShort("回复内容不能为空")
            return
        }
        replyResult.launchAndSmartPost {
            var param = HashMap<String, Any?>()
            param["content"] = replyDto.content
            param["replyUser"] = AppVM.userData.value?.id.toString()
            param["nMoment"] = replyDto.nMoment
            param["nComment"] = replyDto.nComment
            param["beReplyUser"] = replyDto.beReplyUser
            val res = "moment/comment/reply".http().params(param, true).post<BaseResponse<ReplyDto>>().await()
            // A null response is not posted as an error here. The block falls through and returns
            // null from `res?.model`.
            if (res != null && !res.isSuccess()) {
                replyResult.postError(res.msg)
                return@launchAndSmartPost null
            }
            res?.model
        }
    }
}
