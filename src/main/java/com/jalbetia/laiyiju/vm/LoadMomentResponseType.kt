/*
 * Gson type token for BaseResponse wrapping a ListWrapper of Moment items.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.reflect.TypeToken
import com.jalbetia.laiyiju.global.BaseResponse

class LoadMomentResponseType:TypeToken<BaseResponse<ListWrapper<Moment>>>()
