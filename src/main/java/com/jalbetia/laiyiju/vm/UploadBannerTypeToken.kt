/*
 * Gson type token for BaseResponse<Any>, leaving the payload as untyped values.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.reflect.TypeToken
import com.jalbetia.laiyiju.global.BaseResponse

class UploadBannerTypeToken : TypeToken<BaseResponse<Any>>()
