// Stand-in for JMLink (cn.jiguang.jmlinksdk.api.JMLinkAPI): deep links are routed in-process; the uri's query becomes the response's paramMap.
package cn.jiguang.jmlinksdk.api

import android.net.Uri

class JMLinkResponseObj(val paramMap: Map<String, String>)

class JMLinkAPI private constructor() {
    private var callback: ((JMLinkResponseObj) -> Unit)? = null

    fun register(cb: (JMLinkResponseObj) -> Unit) {
        callback = cb
    }

    fun routerV2(uri: Uri?) {
        if (uri == null || uri.isOpaque) return
        callback?.invoke(JMLinkResponseObj(uri.queryParameterNames.associateWith { uri.getQueryParameter(it).orEmpty() }))
    }

    companion object {
        private val api = JMLinkAPI()

        @JvmStatic
        fun getInstance() = api
    }
}
