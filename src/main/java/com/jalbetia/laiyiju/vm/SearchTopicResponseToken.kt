/*
 * Gson type token that keeps BaseResponse<ArrayList<SnsTopic>> at runtime so search results parse
 * as SnsTopic lists.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.reflect.TypeToken
import com.jalbetia.laiyiju.global.BaseResponse

class SearchTopicResponseToken : TypeToken<BaseResponse<ArrayList<SnsTopic>>>()
