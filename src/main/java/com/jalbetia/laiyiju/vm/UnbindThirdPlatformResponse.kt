/*
 * Gson TypeToken for BaseResponse<Boolean>, keeping the Boolean payload type after erasure.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.reflect.TypeToken
import com.jalbetia.laiyiju.global.BaseResponse

class UnbindThirdPlatformResponse : TypeToken<BaseResponse<Boolean>>()
