/*
 * Captures the generic type BaseResponse<SnsTopic> so Gson can deserialize it.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.reflect.TypeToken
import com.jalbetia.laiyiju.global.BaseResponse

class TopicDetailResponseType:TypeToken<BaseResponse<SnsTopic>>()
