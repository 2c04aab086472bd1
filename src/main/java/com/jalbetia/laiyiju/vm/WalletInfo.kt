package com.jalbetia.laiyiju.vm

import java.io.Serializable

data class WalletInfo(
    /*
    * balance (Integer,optional): 余额 ,
diamond (Integer,optional): 所拥有的妙妙钻 ,
gold (Integer,optional): 期望秒币 ,
id (Integer,optional): 用户钱包表id ,
uid (Integer,optional): 用户表id ,
wx (String,optional): 微信号 ,
zfb (String,optional): 商户号
    * */
    var balance: Int? = 0,
    var diamond: Int? = 0,
    var gold: Int? = 0,
    var id: Int? = 0,
    var uid: Int? = 0,
    var wx: String? = "",
    var zfb: String? = ""
) : Serializable {
    /* 显示用的妙妙钻数量：存储值除以100 */
    fun getDisplayDiamond(): Float {
        // A null diamond count shows as 0; otherwise the stored value over 100, so 250 displays as
        // 2.5.
        return (diamond?.toFloat() ?: 0.0f) / 100
    }
}
