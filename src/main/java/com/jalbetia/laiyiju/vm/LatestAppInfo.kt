/*
 * Holds update details and maps them to a CommonUpdateInfo.
 */
package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.util.CommonUpdateInfo

data class LatestAppInfo(
    var nSystem: String = "1",
    var sContent: String = "",//更新内容
    var sUrl: String = "",//下载地址
    var sVersion:String = ""//版本号
) {
    fun toCommonUpdateInfo(): CommonUpdateInfo {
        // Only sUrl and sContent are passed; nSystem and sVersion are not.
        return CommonUpdateInfo(sUrl, sContent = sContent)
    }
}
