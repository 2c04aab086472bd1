/*
 * Captures BaseResponse<Any> as a full generic type for Gson deserialization.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.reflect.TypeToken
import com.jalbetia.laiyiju.global.BaseResponse

class BindAccountPostTypeToken : TypeToken<BaseResponse<Any>>()
