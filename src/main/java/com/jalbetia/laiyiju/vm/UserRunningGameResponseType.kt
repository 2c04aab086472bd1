/*
 * Gson type token capturing BaseResponse<RunningGameInfo>, so the generic argument survives
 * erasure.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.reflect.TypeToken
import com.jalbetia.laiyiju.global.BaseResponse

internal class UserRunningGameResponseType : TypeToken<BaseResponse<RunningGameInfo>>()
