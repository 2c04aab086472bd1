/*
 * Pairs a local file path with the remote url it was uploaded to.
 */
package com.jalbetia.laiyiju.vm

data class UploadInfo(
    var path: String = "", // 本地路径
    var url: String = "" // 远程路径
)
