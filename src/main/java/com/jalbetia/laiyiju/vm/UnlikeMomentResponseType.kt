/*
 * Gson type token that keeps BaseResponse<Boolean> so its payload is read as a Boolean.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.reflect.TypeToken
import com.jalbetia.laiyiju.global.BaseResponse

class UnlikeMomentResponseType : TypeToken<BaseResponse<Boolean>>()
