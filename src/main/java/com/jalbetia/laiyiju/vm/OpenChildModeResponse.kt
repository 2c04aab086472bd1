/*
 * Gson TypeToken keeping BaseResponse<Any> generic type after erasure, for parsing.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.reflect.TypeToken
import com.jalbetia.laiyiju.global.BaseResponse

class OpenChildModeResponse : TypeToken<BaseResponse<Any>>()
