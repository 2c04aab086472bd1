/*
 * Gson type token that preserves BaseResponse<ListWrapper<SnsTopic>> at runtime so the nested list
 * items parse as SnsTopic.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.reflect.TypeToken
import com.jalbetia.laiyiju.global.BaseResponse

class LoadTopicsResponseToken : TypeToken<BaseResponse<ListWrapper<SnsTopic>>>()
