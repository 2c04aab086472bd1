/*
 * TypeToken that keeps BaseResponse<Any> generic information available to Gson at runtime.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.reflect.TypeToken
import com.jalbetia.laiyiju.global.BaseResponse

class SubmitRealAuthResponse : TypeToken<BaseResponse<Any>>()
