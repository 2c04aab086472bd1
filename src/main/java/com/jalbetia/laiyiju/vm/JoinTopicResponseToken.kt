/*
 * Gson type token that keeps the generic BaseResponse<Boolean> type available at runtime for
 * deserialization.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.reflect.TypeToken
import com.jalbetia.laiyiju.global.BaseResponse

class JoinTopicResponseToken: TypeToken<BaseResponse<Boolean>>()
