package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.okhttp.get
import com.lxj.androidktx.okhttp.http
import com.jalbetia.laiyiju.global.BaseResponse
import kotlinx.coroutines.CoroutineScope

// Loads the membership levels with their prices and benefits; resolves to null when the request fails
internal val getMemberInfoBlock: suspend CoroutineScope.() -> ArrayList<MemberInfo>? = {
    "member/getAll".http().get<BaseResponse<ArrayList<MemberInfo>>>().await()?.model
}
