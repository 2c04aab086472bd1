/*
 * Collects the web page addresses used by the app. Every entry already carries a query string, so
 * callers such as Util.startH5 can append more parameters with an ampersand.
 */
package com.jalbetia.laiyiju.global

object H5Page {
    const val ShareUrl = "http://h5.app.example/static/share.html?hideNav=no"

    const val InviteUrl = "http://h5.app.example/static/invite.html?hideNav=yes&action=addFriend"

    const val TaskUrl = "http://h5.app.example/static/task.html?hideNav=yes"

    const val ShopUrl = "http://h5.app.example/static/shop.html?hideNav=yes"

    const val SystemMsgUrl = "http://h5.app.example/static/sysmsgs.html?hideNav=no"

    const val CheckInUrl = "http://h5.app.example/static/checkin.html?hideNav=yes"

    const val TopNUrl = "http://h5.app.example/static/topn.html?hideNav=yes"

    /**
     * This entry and the next reuse the help-detail page, each picking its document through the
     * name parameter.
     */
    const val PrivateAgreeUrl = "http://h5.app.example/static/helpdetail.html?name=隐私政策"

    const val UserAgreeUrl = "http://h5.app.example/static/helpdetail.html?name=用户协议"

    const val AboutUrl = "http://h5.app.example/static/about.html?hideNav=no"

    const val HelpUrl = "http://h5.app.example/static/help.html?hideNav=no"

    /**
     * Entries ending in name= or id= expect the caller to concatenate the value, for example an id
     * of 42 gives ...&id=42.
     */
    const val HelpDetailUrl = "http://h5.app.example/static/helpdetail.html?hideNav=no&name="

    const val MedalUrl = "http://h5.app.example/static/medal.html?hideNav=no"

    const val MsgDetailUrl = "http://h5.app.example/static/msgdetail.html?hideNav=no&id="

    const val GameDetailUrl = "http://h5.app.example/static/game.html?hideNav=yes&id="

    const val GameTopicUrl = "http://h5.app.example/static/gametopic.html?hideNav=no&id="

    const val GameSameUrl = "http://h5.app.example/static/gamesame.html?hideNav=yes&id="

}
