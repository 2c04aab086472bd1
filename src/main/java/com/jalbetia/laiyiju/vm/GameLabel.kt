package com.jalbetia.laiyiju.vm

import java.io.Serializable

// 游戏标签
data class GameLabel(var id: String? = null, var sName: String? = null) : Serializable
