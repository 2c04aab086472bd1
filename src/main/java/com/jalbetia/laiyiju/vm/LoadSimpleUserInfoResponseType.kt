/*
 * Gson type token that keeps BaseResponse<ListWrapper<SimpleUserInfo>> for nested generic parsing.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.reflect.TypeToken
import com.jalbetia.laiyiju.global.BaseResponse

class LoadSimpleUserInfoResponseType : TypeToken<BaseResponse<ListWrapper<SimpleUserInfo>>>()
