/*
 * Gson type token that keeps the generic type BaseResponse<User> for deserialization.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.reflect.TypeToken
import com.jalbetia.laiyiju.global.BaseResponse

class LoginUserResponseType : TypeToken<BaseResponse<User>>()
