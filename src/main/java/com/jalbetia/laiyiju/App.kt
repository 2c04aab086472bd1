package com.jalbetia.laiyiju

import android.app.Application
import android.content.Context
import com.blankj.utilcode.util.Utils
import com.lxj.androidktx.AndroidKTX
import com.lxj.androidktx.core.sp
import com.lxj.androidktx.okhttp.OkExt
import com.jalbetia.laiyiju.global.Const
import com.jalbetia.laiyiju.view.CustomRefreshHeader
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class App : Application() {
    companion object {
        lateinit var context: Context
    }

    override fun onCreate() {
        super.onCreate()
        context = this
        AndroidKTX.init(this)
        Utils.init(this)
        // REST and game APIs live under one server address (res/values/config.xml)
        val serverUrl = getString(R.string.server_url)
        OkExt.baseUrlMap[OkExt.DefaultUrlTag] = serverUrl + "api/"
        OkExt.baseUrlMap[Const.GameBaseUrlTag] = serverUrl + "game-api/"
        // every request carries the login token saved by UserVM
        OkExt.okHttpClient = OkExt.okHttpClient.newBuilder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("token", sp().getString("token", "") ?: "").build())
        }.build()
        // pull-to-refresh lists use the app's own header; pulling up loads the next page behind the classic footer
        SmartRefreshLayout.setDefaultRefreshHeaderCreator { c, _ -> CustomRefreshHeader(c) }
        SmartRefreshLayout.setDefaultRefreshFooterCreator { c, _ -> ClassicsFooter(c) }
    }
}
