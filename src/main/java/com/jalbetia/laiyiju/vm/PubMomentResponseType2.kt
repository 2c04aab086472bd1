/*
 * Gson type token that keeps the generic BaseResponse<Any> type for deserializing.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.reflect.TypeToken
import com.jalbetia.laiyiju.global.BaseResponse

class PubMomentResponseType2 : TypeToken<BaseResponse<Any>>()
