package com.jalbetia.laiyiju.vm

import java.io.Serializable

/**
 * 游戏详情
 */
data class GameDetail(
    var id: Int? = null,//游戏ID
    var userCnt: Int? = null,//围观的用户数量
    var ncls: Int? = null,//使用SDK
    var popularity: Int? = null,//人气值
    var labels: ArrayList<GameLabel>? = null,//游戏的标签
    var urls: ArrayList<GameUrl>? = null,//游戏相关的URL
    var sdesc: String? = null,//游戏简介
    var sdev: String? = null,//开发商
    var sdevDesc: String? = null,//开发商简介
    var sname: String? = null,//游戏名称
    var side: String? = null,//游戏识别ID
    var sh5Url: String? = null,//H5游戏的网址
    var topicDtos: ArrayList<SnsTopic>? = null,//热点游戏新闻
    var gamesDtos: ArrayList<Game>? = null //相关游戏
) : Serializable
