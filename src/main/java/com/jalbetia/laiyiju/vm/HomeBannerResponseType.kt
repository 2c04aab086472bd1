/*
 * Gson TypeToken subclass that keeps BaseResponse<ArrayList<BannerData>> as its generic type at
 * runtime.
 */
package com.jalbetia.laiyiju.vm

import com.google.gson.reflect.TypeToken
import com.jalbetia.laiyiju.global.BaseResponse

class HomeBannerResponseType: TypeToken<BaseResponse<ArrayList<BannerData>>>()
