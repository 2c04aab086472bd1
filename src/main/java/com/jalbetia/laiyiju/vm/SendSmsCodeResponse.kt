/*
 * Gson TypeToken preserving BaseResponse<Any> at runtime for deserializing the reply.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.reflect.TypeToken
import com.jalbetia.laiyiju.global.BaseResponse

class SendSmsCodeResponse : TypeToken<BaseResponse<Any>>()
