/*
 * Topic category record with an id and name, both defaulted.
 */
package com.jalbetia.laiyiju.vm

data class TopicCate (
    // 话题分类id
    var id: Int = 0,
    // 分类名称
    var name: String = "",
)
