/*
 * Drives a paged moment feed and the single-moment actions over HTTP: publishing, forwarding,
 * deleting, liking, unliking and fetching detail. load() reads scene, topicId and uid, which
 * callers set beforehand, to pick the endpoint and any extra parameter. It then hands the
 * response's model to processData. Each action method except forwardMoment posts its outcome to
 * its own StateLiveData. pubMoment uploads images and records a share before posting the moment
 * itself.
 */
package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.livedata.StateLiveData
import com.lxj.androidktx.okhttp.get
import com.lxj.androidktx.okhttp.http
import com.lxj.androidktx.okhttp.post
import com.jalbetia.laiyiju.global.BaseResponse
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Paging comes from PagerListVM<Moment>, whose page, pageSize and processData load() uses.
 */
class MomentVM : PagerListVM<Moment>() {
    /**
     * Set this before calling load(). A value load() does not match, such as MomentDetailScene,
     * maps to an empty url.
     */
    var scene: String = CircleScene
    /**
     * Read only when scene is TopicScene; uid below is read only for OtherProfileScene.
     */
    var topicId: String = ""
    var uid: String = ""

    /**
     * Each action posts to its own StateLiveData, so a delete outcome never reaches like
     * observers.
     */
    val pubMomentResult = StateLiveData<Any>()
    val delMomentResult = StateLiveData<Int>()
    val likeResult = StateLiveData<Int>()
    val unlikeResult = StateLiveData<Int>()
    val momentDetail = StateLiveData<Moment>()

    companion object {
        const val CircleScene = "CircleScene"
        const val ProfileScene = "ProfileScene"
        const val TopicScene = "TopicScene"
        const val OpenScene = "OpenScene"
        const val OtherProfileScene = "OtherProfileScene"
        const val MyTopicScene = "MyTopicScene"
        const val MomentDetailScene = "MomentDetailScene"
    }

    override fun load() {
        GlobalScope.launch {
            val param = hashMapOf<String, Any>().apply {
                put("pageNum", page)
                put("pageSize", pageSize)
            }
            // Scenes that need an id add it to param inside their branch, so the other scenes send
            // only pageNum and pageSize.
            val url = when (scene) {
                CircleScene -> "moment/getMyFrMoments"
                ProfileScene -> "moment/getUserMoments"
                TopicScene -> {
                    param["topicId"] = topicId
                    "topic/getTopicMoments"
                }
                OtherProfileScene -> {
                    param["uid"] = uid
                    "moment/getOtherUserMoments"
                }
                OpenScene -> "moment/getOpenMoments"
                MyTopicScene -> "topic/getMyTopicMoments"
                else -> ""
            }

            val res = url.http().params(param).get<BaseResponse<ListWrapper<Moment>>>().await()
            // A null response reaches processData as null.
            processData(res?.model)
        }
    }

    /**
     * @param forwardMomentId 分享唯一标识
     */
    fun forwardMoment(
        forwardMomentId: String,
        type: String,
        targetUid: String = "",
    ) {
        // The reply is awaited but not posted anywhere, so callers get no result.
        GlobalScope.launch {
            "moment/forward/add".http().params(
                mapOf(
                    "nMoment" to forwardMomentId,
                    "nTagType" to type,
                    "nUid" to "${AppVM.userData.value?.id}",
                    "targetUid" to targetUid
                ), true
            ).post<BaseResponse<Any>>().await()
        }
    }

    fun pubMoment(
        content: String,
        seeLevel: Int,
        paths: List<String> = mutableListOf(),
        topic: List<SnsTopic>? = null,
        at: List<AtUser>? = null,
        shareMoment: Moment? = null
    ) {
        // 提交前用 name 填充 topicName
        topic?.let {
            it.forEach {
                it.topicName = it.name
            }
        }

        pubMomentResult.launchAndSmartPost {
            val param = hashMapOf<String, Any>().apply {
                put("content", content)
                put("seeLevel", seeLevel)
                put("uid", "${AppVM.userData.value?.id}")
            }
            topic?.let {
                param["topic"] = it
            }
            at?.let {
                param["at"] = it
            }
            // Images upload one at a time, each first fetching a sign and then uploading with it,
            // so urls keeps the order of paths; two paths mean four awaited requests.
            if (!paths.isNullOrEmpty()) {
                val imgUrls = arrayListOf<String>()
                paths.forEach { path ->
                    val sign = UploadVM.getUploadSign(path).await()?.model
                    imgUrls.add(UploadVM.upload(sign!!, path).await()!!)
                }
                param["urls"] = imgUrls
            }
            // The forward record, with nTagType "2", is posted and awaited before moment/add,
            // which then links to the shared moment through nMomentForwardId.
            if (shareMoment != null) {
                "moment/forward/add".http().params(
                    mapOf(
                        "nMoment" to shareMoment.id.toString(),
                        "nTagType" to "2",
                        "nUid" to "${AppVM.userData.value?.id}"
                    ), true
                ).post<BaseResponse<Any>>().await()
                param["nMomentForwardId"] = shareMoment.id.toString()
            }
            // Only a non-null response that reports failure posts its msg as an error; a null
            // response falls through to res?.model, and launchAndSmartPost posts that null as
            // an error without a message.
            val res = "moment/add".http().params(param, true).post<BaseResponse<Any>>().await()
            if (res != null && !res.isSuccess()) {
                pubMomentResult.postError(res.msg)
                null
            } else res?.model
        }
    }

    fun deleteMoment(id: Int) {
        delMomentResult.launchAndSmartPost {
            // The id goes in a one-element ids list; on success the id itself is posted so
            // observers know which moment to drop.
            val res = "moment/del".http().params(mapOf("ids" to listOf(id)), true).post<BaseResponse<Any>>().await()
            // No reply, or an explicit false model, counts as failure.
            if (res == null || res.model == false) {
                delMomentResult.postError(res?.msg)
                null
            } else id
        }
    }

    fun likeMoment(momentId: Int) {
        likeResult.launchAndSmartPost {
            // momentId is sent as a string, and the value posted on success is the id, not the
            // Boolean model.
            val res = "moment/like/give".http().params(mapOf("momentId" to "$momentId")).post<BaseResponse<Boolean>>().await()
            // Same rule as deleteMoment.
            if (res == null || res.model == false) {
                likeResult.postError(res?.msg)
                null
            } else momentId
        }
    }

    fun unlikeMoment(momentId: Int) {
        unlikeResult.launchAndSmartPost {
            val res = "moment/like/cancel".http().params(mapOf("momentId" to "$momentId")).post<BaseResponse<Boolean>>().await()
            if (res == null || res.model == false) {
                unlikeResult.postError(res?.msg)
                null
            } else momentId
        }
    }

    fun getMomentDetail(id: String) {
        // The model is posted directly, with no isSuccess check.
        momentDetail.launchAndSmartPost {
            "moment/getMomentDetail".http().params(mapOf("momentId" to id)).get<BaseResponse<Moment>>().await()?.model
        }
    }
}
