/*
 * Models one custom chat message as a routing type key, an agreed data string, a status and the id
 * of a linked message. The companion object holds the allowed type keys as private strings and
 * exposes each one through a read-only getter, so callers can set or compare `type` against them.
 */
package com.jalbetia.laiyiju.vm.im

/**
 * All four fields are mutable and default to empty strings, so a message built with no arguments
 * has an empty type. Being a data class, two messages are equal only when all four fields match.
 */
data class CustomMessage(
    var type: String = "", //项目段路由key
    var data: String = "", //项目端约定的数据
    var status: String = "",
    var linkMsgId: String = "" //关联消息的id
) {
    /**
     * Each getter returns its private constant unchanged, and every constant's value is spelled
     * the same as its own name, so `sendGift` yields "SendGift".
     */
    companion object {
        //邀请进入包间
        private val InviteGameRoom = "InviteGameRoom"

        //同意进房
        private val AcceptGameInvite = "AcceptGameInvite"

        //拒绝进房
        private val RejectGameInvite = "RejectGameInvite"

        /**
         * These six keys follow the same pattern as the invite keys above: the string written into
         * `type` is the constant's own name.
         */
        private val SendGift = "SendGift"
        private val ReceiveGift = "ReceiveGift"
        private val SendRedPkg = "SendRedPkg"
        private val ReceiveRedPkg = "ReceiveRedPkg"
        private val RefMessage = "RefMessage"
        private val ShareTimeline = "ShareTimeline"
        private val SystemMsg = "SystemMsg"

        /**
         * 获取InviteGameRoom
         *
         * @return InviteGameRoom
         */
        val inviteGameRoom: String
            get() = InviteGameRoom

        /**
         * 获取AcceptGameInvite
         *
         * @return AcceptGameInvite
         */
        val acceptGameInvite: String
            get() = AcceptGameInvite

        /**
         * 获取RejectGameInvite
         *
         * @return RejectGameInvite
         */
        val rejectGameInvite: String
            get() = RejectGameInvite

        /**
         * 获取SendGift
         *
         * @return SendGift
         */
        val sendGift: String
            get() = SendGift


        /**
         * 获取ReceiveGift
         *
         * @return ReceiveGift
         */
        val receiveGift: String
            get() = ReceiveGift


        /**
         * 获取SendRedPkg
         *
         * @return SendRedPkg
         */
        val sendRedPkg: String
            get() = SendRedPkg


        /**
         * 获取ReceiveRedPkg
         *
         * @return ReceiveRedPkg
         */
        val receiveRedPkg: String
            get() = ReceiveRedPkg


        /**
         * 获取RefMessage
         *
         * @return RefMessage
         */
        val refMessage: String
            get() = RefMessage


        /**
         * 获取ShareTimeline
         *
         * @return ShareTimeline
         */
        val shareTimeline: String
            get() = ShareTimeline


        /**
         * 获取SystemMsg
         *
         * @return SystemMsg
         */
        val systemMsg: String
            get() = SystemMsg
    }
}
