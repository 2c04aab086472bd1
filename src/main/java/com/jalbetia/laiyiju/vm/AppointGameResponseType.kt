/*
 * Gson TypeToken subclass that keeps BaseResponse<Any> as its generic type at runtime.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.reflect.TypeToken
import com.jalbetia.laiyiju.global.BaseResponse

class AppointGameResponseType: TypeToken<BaseResponse<Any>>()
