/*
 * Gson type token capturing BaseResponse<Any>, keeping its generic type at runtime.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.reflect.TypeToken
import com.jalbetia.laiyiju.global.BaseResponse

class DeleteMomentResponseType:TypeToken<BaseResponse<Any>>()
