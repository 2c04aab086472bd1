/*
 * Gson type token that keeps the generic type of a paged User list response.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.reflect.TypeToken
import com.jalbetia.laiyiju.global.BaseResponse

class NearbyUsersGetType : TypeToken<BaseResponse<ListWrapper<User>>>()
