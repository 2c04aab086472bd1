/*
 * Gson TypeToken that keeps the generic type BaseResponse<ArrayList<MemberInfo>> for parsing.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.reflect.TypeToken
import com.jalbetia.laiyiju.global.BaseResponse

class SystemVMGetMemberInfoType : TypeToken<BaseResponse<ArrayList<MemberInfo>>>()
