/*
 * Gson type token that keeps the generic game-mode list response type at runtime.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.reflect.TypeToken
import com.jalbetia.laiyiju.global.BaseResponse

class GameModeListResponseType : TypeToken<BaseResponse<ArrayList<GameMode>>>()
