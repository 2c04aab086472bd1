/*
 * Orders map entries by their String keys in natural lexicographic order and ignores the values.
 */
package com.jalbetia.laiyiju.vm

import java.util.Comparator

import kotlin.comparisons.compareValues

class EntryKeyComparator :
    Comparator<Map.Entry<String, Any?>> {
    override fun compare(
        o1: Map.Entry<String, Any?>,
        o2: Map.Entry<String, Any?>,
    ): Int {
        return compareValues(o1.key, o2.key)
    }
}
