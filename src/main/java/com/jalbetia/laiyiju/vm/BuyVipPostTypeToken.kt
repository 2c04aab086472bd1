/*
 * Keeps the generic type BaseResponse<RechargeResult> at runtime for Gson parsing.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.reflect.TypeToken
import com.jalbetia.laiyiju.global.BaseResponse

class BuyVipPostTypeToken : TypeToken<BaseResponse<RechargeResult>>()
