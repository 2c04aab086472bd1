package com.jalbetia.laiyiju.vm

import com.google.gson.reflect.TypeToken
import com.jalbetia.laiyiju.global.BaseResponse
import java.util.ArrayList

/**
 * The subclass keeps the GameMode list type available to Gson at runtime.
 */
class SystemVMGetGameModeListPost2 : TypeToken<BaseResponse<ArrayList<GameMode>>>()
