/*
 * Preserves BaseResponse<ListWrapper<TradeDetail>> at runtime so Gson can parse nested generics.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.reflect.TypeToken
import com.jalbetia.laiyiju.global.BaseResponse

class LoadTradeDetailTypeToken : TypeToken<BaseResponse<ListWrapper<TradeDetail>>>()
