package com.jalbetia.laiyiju.vm

/**
 * @param online 在线状态
 * @param uid 用户ID
 */
data class OnlineInfo(var online: Boolean? = null, var uid: Int? = null)
