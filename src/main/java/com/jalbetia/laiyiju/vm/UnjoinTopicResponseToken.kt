/*
 * Gson type token that keeps the generic BaseResponse<Boolean> type available at runtime for
 * parsing.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.reflect.TypeToken
import com.jalbetia.laiyiju.global.BaseResponse

class UnjoinTopicResponseToken: TypeToken<BaseResponse<Boolean>>()
