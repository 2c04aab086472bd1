/*
 * Gson type token capturing BaseResponse<ListWrapper<GameRoom>>, keeping both nested generic
 * arguments.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.reflect.TypeToken
import com.jalbetia.laiyiju.global.BaseResponse

internal class LoadResponseType : TypeToken<BaseResponse<ListWrapper<GameRoom>>>()
