/*
 * Captures BaseResponse<ArrayList<SnsTopic>> as a full generic type for Gson parsing.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.reflect.TypeToken
import com.jalbetia.laiyiju.global.BaseResponse

import java.util.ArrayList

class LimitHotTopicsResponseType: TypeToken<BaseResponse<ArrayList<SnsTopic>>>()
