package com.jalbetia.laiyiju.vm

import java.io.Serializable

/**
 * 游戏分类
 * @property id String?
 * @property sName String：名称
 * @property nShow Int: 是否显示
 */
data class GameCate (
    var id:String? = null,
    var sName:String = "",
    var nShow:Int =0
):Serializable {
}
