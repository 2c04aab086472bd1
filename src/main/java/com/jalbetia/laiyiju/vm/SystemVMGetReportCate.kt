/*
 * Fetches report categories; a failed or empty response posts an error to reportTypeData and
 * returns null instead of caching.
 */
package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.core.putObject
import com.lxj.androidktx.core.sp
import com.lxj.androidktx.okhttp.get
import com.lxj.androidktx.okhttp.http
import com.jalbetia.laiyiju.global.BaseResponse
import kotlinx.coroutines.CoroutineScope

// Loads the report categories and caches them in shared preferences
internal val getReportCateBlock: suspend CoroutineScope.() -> ArrayList<ReportType>? = block@{
    val res = "moment/report/type".http().get<BaseResponse<ArrayList<ReportType>>>().await()?.model
    if (res.isNullOrEmpty()){
        SystemVM.reportTypeData.postError("举报类型为空")
        return@block null
    }

    // Caching happens only for a non-empty list, so an earlier cached value survives failures.
    sp().putObject("report_type", res)

    res
}
