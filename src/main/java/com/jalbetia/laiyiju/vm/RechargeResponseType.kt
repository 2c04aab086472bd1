/*
 * Gson type token that keeps the nullable BaseResponse<RechargeResult?> generic type for parsing.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.reflect.TypeToken
import com.jalbetia.laiyiju.global.BaseResponse

class RechargeResponseType : TypeToken<BaseResponse<RechargeResult?>?>()
