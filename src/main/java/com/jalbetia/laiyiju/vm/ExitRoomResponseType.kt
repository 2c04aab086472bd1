/*
 * Gson type token capturing BaseResponse<Boolean> so that Gson keeps the generic argument.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.reflect.TypeToken
import com.jalbetia.laiyiju.global.BaseResponse

internal class ExitRoomResponseType : TypeToken<BaseResponse<Boolean>>()
