/*
 * Sorts elements as map entries by key; non-entry elements throw ClassCastException.
 */
package com.jalbetia.laiyiju.vm

import java.util.Comparator

class BuyVipKeyComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Map.Entry<String, *>).key,(b as Map.Entry<String, *>).key)
}
