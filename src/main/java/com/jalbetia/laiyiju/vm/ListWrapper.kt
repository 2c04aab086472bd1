/*
 * Holds a list of T with paging counts; the list starts empty, not null.
 */
package com.jalbetia.laiyiju.vm

import java.util.ArrayList

data class ListWrapper<T>(var pageSize: Int = 0, var pages: Int = 0, var total: Int = 0, var list: ArrayList<T> = ArrayList())
