/*
 * TypeToken capturing BaseResponse<Any> so Gson keeps the full generic type.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.reflect.TypeToken
import com.jalbetia.laiyiju.global.BaseResponse

class ResetChildModePswResponse : TypeToken<BaseResponse<Any>>()
