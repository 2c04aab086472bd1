/*
 * Groups one banner list and three game lists, each nullable and null unless set.
 */
package com.jalbetia.laiyiju.vm

import java.util.ArrayList

data class HomeData(var banner: ArrayList<BannerData>? = null,
                    var hots: ArrayList<Game>? = null,
                    var recs: ArrayList<Game>? = null,
                    var trys: ArrayList<Game>? = null)
