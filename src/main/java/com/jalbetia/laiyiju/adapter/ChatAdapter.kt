/*
 * Binds chat list rows: processMsg fills one recycled ViewHolder from a MessageWrapper. The layout
 * is chosen by the message element type and, for custom messages, by the custom type whose payload
 * is parsed from JSON. It first decides whether to show the time header by comparing with the
 * previous item's timestamp. It then hides every optional sub-view and reveals only the ones the
 * branch needs. Text, image and quote rows call processHighlight to mark a search keyword and
 * processLongPress to attach a context menu. Game, gift and red packet cards open popups whose
 * callbacks send a reply custom message through MsgSender, linked to the original by its msgId and
 * sent back to the same user or group.
 */
package com.jalbetia.laiyiju.adapter

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.ClipboardUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.core.GlideImageLoader
import com.lxj.androidktx.core.backgroundColorSpan
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.color
import com.lxj.androidktx.core.disable
import com.lxj.androidktx.core.enable
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.toBundle
import com.lxj.androidktx.core.toJson
import com.lxj.androidktx.core.visible
import com.lxj.easyadapter.ViewHolder
import com.lxj.xpopup.XPopup
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.im.ChatActivity
import com.jalbetia.laiyiju.act.im.DaShangResultActivity
import com.jalbetia.laiyiju.act.moment.MomentDetailActivity
import com.jalbetia.laiyiju.global.EventAction
import com.jalbetia.laiyiju.global.Util
import com.jalbetia.laiyiju.pop.ConfirmPopup
import com.jalbetia.laiyiju.pop.ReceiveDiamondPopup
import com.jalbetia.laiyiju.pop.ReceiveGiftPopup
import com.jalbetia.laiyiju.view.LimitImageView
import com.jalbetia.laiyiju.vm.GiftVM
import com.jalbetia.laiyiju.vm.custommsg.GameInviteData
import com.jalbetia.laiyiju.vm.custommsg.ImDiamondData
import com.jalbetia.laiyiju.vm.custommsg.ImGiftData
import com.jalbetia.laiyiju.vm.custommsg.ImMomentData
import com.jalbetia.laiyiju.vm.custommsg.RefMessageData
import com.jalbetia.laiyiju.vm.im.CustomMessage
import com.jalbetia.laiyiju.vm.im.ImVM
import com.jalbetia.laiyiju.vm.im.MsgSender
import com.jalbetia.laiyiju.vm.im.MsgVM
import com.jalbetia.laiyiju.vm.im.bean.MessageWrapper
import com.jalbetia.laiyiju.vm.im.getDisplayAvatar
import com.jalbetia.laiyiju.vm.im.getDisplayType
import com.jalbetia.laiyiju.vm.im.getSmartMsgName
import com.tencent.imsdk.TIMMessageStatus
import com.tencent.imsdk.v2.V2TIMMessage

/**
 * Paints a background span over the first case-sensitive match of the search keyword in t.text, on
 * one row only. For text "hello world" and keyword "world", indexOf gives 6 and the span range is
 * 6..11, coloured with colorPrimary.
 */
fun processHighlight(
    holder: ViewHolder,
    t: MessageWrapper,
    position: Int,
    tv: TextView
) {
    // ChatActivity.highlightInfo is shared static state; when it is null, or its position names
    // another row, tv is left as it is.
    if (ChatActivity.highlightInfo != null && position == ChatActivity.highlightInfo!!.position) {
        // A keyword that does not occur gives -1, and no span is added.
        val index = t.text.indexOf(ChatActivity.highlightInfo!!.keyword, ignoreCase = false)
        if (index >= 0) {
            tv.backgroundColorSpan(
                range = index..(index + ChatActivity.highlightInfo!!.keyword.length),
                color = holder.itemView.color(R.color.colorPrimary)
            )
        }
    }
}

/**
 * Binds one row. list must be the same list the adapter shows, because list[position - 1] is taken
 * as the row directly above this one.
 */
fun processMsg(
    msgVM: MsgVM,
    giftVM: GiftVM,
    list: ArrayList<MessageWrapper>,
    holder: ViewHolder,
    t: MessageWrapper,
    position: Int
) {
    holder.getView<View>(R.id.llChat).visible()
    holder.getView<TextView>(R.id.time).text = t.getMsgTime()
    // Time header rule: the first row always shows its time. Later rows hide it when this message
    // is less than 5 * 60 = 300 timestamp units after the previous one. The units are seconds, as
    // processLongPress multiplies timestamps by 1000 to compare them with milliseconds.
    if (position == 0) {
        holder.getView<TextView>(R.id.time).visible()
    } else {
        val lastTime = list[position - 1].timMessage.timestamp
        val curTime = t.timMessage.timestamp
        // Example: the previous message at 1000 and this one at 1250 differ by 250, so the time is
        // hidden. With this one at 1300 the difference is 300, which is not below 300, so the time
        // is shown.
        if (curTime - lastTime < 5 * 60) {
            holder.getView<TextView>(R.id.time).gone()
        } else {
            holder.getView<TextView>(R.id.time).visible()
        }
    }
    // Holders are recycled, so every optional sub-view is hidden first and each branch below makes
    // visible only what its layout uses. A new child added to the row layout has to be hidden here
    // as well, or it carries over into unrelated rows.
    holder.getView<View>(R.id.ivAvatar).gone()
    holder.getView<View>(R.id.tips).gone()
    holder.getView<View>(R.id.llText).gone()
    holder.getView<View>(R.id.tvRefMsg).gone()
    holder.getView<View>(R.id.tvMsg).gone()
    holder.getView<View>(R.id.ivImage).gone()
    holder.getView<View>(R.id.cvGame).gone()
    holder.getView<View>(R.id.llGift).gone()
    holder.getView<View>(R.id.llChat).gone()
    holder.getView<View>(R.id.tvRedPkg).gone()
    holder.getView<View>(R.id.llMoment).gone()
    // A revoked message shows only a centred tip built from the sender's display name, and none of
    // the content branches run.
    if (t.status == TIMMessageStatus.HasRevoked.status) {
        holder.getView<View>(R.id.tips).visible()
        holder.getView<TextView>(R.id.tips).text =
            t.timMessage.getSmartMsgName() + "撤回了一条消息"
    } else {
        holder.getView<View>(R.id.llChat).visible()
        // Any element type not matched here leaves llChat visible with every child hidden.
        when (t.timMessage.elemType) {
            V2TIMMessage.V2TIM_ELEM_TYPE_TEXT -> {
                holder.getView<View>(R.id.llText).visible()
                holder.getView<ImageView>(R.id.ivAvatar).visible()
                holder.getView<ImageView>(R.id.ivAvatar)
                    .load(t.timMessage.getDisplayAvatar(), placeholder = R.mipmap.def_avatar, isCircle = true)
                holder.getView<TextView>(R.id.tvMsg).visible()
                // The highlight span is added after parseEmoji has filled tvMsg. The long-press
                // menu is then attached to the same view.
                Util.parseEmoji(holder.getView<TextView>(R.id.tvMsg), t.text)
                processHighlight(holder, t, position, holder.getView<TextView>(R.id.tvMsg))
                processLongPress(msgVM, holder.getView<TextView>(R.id.tvMsg), position, t)
            }
            V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE -> {
                holder.getView<View>(R.id.ivAvatar).visible()
                holder.getView<ImageView>(R.id.ivAvatar)
                    .load(t.timMessage.getDisplayAvatar(), placeholder = R.mipmap.def_avatar, isCircle = true)
                val imageView = holder.getView<LimitImageView>(R.id.ivImage)
                imageView.visible()
                imageView.setImageSize(t.imgWidth, t.imgHeight)
                imageView.load(
                    t.imgPath,
                    roundRadius = AdaptScreenUtils.pt2Px(8f),
                    isCrossFade = true
                )
                // Tapping opens XPopup's image viewer on the same path. Passing imageView as the
                // source view ties the viewer to the thumbnail.
                imageView.click {
                    XPopup.Builder(it.context)
                        .asImageViewer(
                            imageView,
                            t.imgPath,
                            GlideImageLoader()
                        )
                        .show()
                }
                processLongPress(msgVM, imageView, position, t)
            }
            V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM -> {
                // No group ID means a one-to-one chat, so every reply below is sent to
                // t.timMessage.userID; otherwise it goes to the groupID.
                val isC2C = t.timMessage.groupID.isNullOrEmpty()
                // Without parsed custom content the row keeps llChat visible with all children
                // hidden and the time header as set above; nothing further runs.
                if (t.customMessage == null) return
                // A custom type not listed in this when renders the same empty bubble.
                when (t.customMessage!!.type) {
                    CustomMessage.inviteGameRoom -> {
                        holder.getView<View>(R.id.ivAvatar).visible()
                        holder.getView<ImageView>(R.id.ivAvatar)
                            .load(t.timMessage.getDisplayAvatar(), placeholder = R.mipmap.def_avatar, isCircle = true)
                        holder.getView<View>(R.id.cvGame).visible()
                        // Each custom type stores its own JSON in data. Malformed JSON makes
                        // Gson throw, and the throw is not caught here.
                        val body = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()
                            .fromJson<GameInviteData>(
                                t.customMessage!!.data,
                                object : TypeToken<GameInviteData>() {}.type
                            )
                        holder.getView<ImageView>(R.id.ivGame).load(body.gameImg)
                        holder.getView<TextView>(R.id.tvGame).text = "快来和我一起玩${body.gameName}"
                        // A null or empty status reads as waiting, and so does any value other
                        // than reject or accept.
                        holder.getView<TextView>(R.id.tvGameState).text =
                            when (t.customMessage!!.status) {
                                "reject" -> "已拒绝"
                                "accept" -> "已接受"
                                else -> "等待接受"
                            }
                        // The card answers only for the invitee and only once. The sender's own
                        // card, or one whose status is already set, ignores taps.
                        holder.getView<View>(R.id.cvGame).click {
                            if (t.timMessage.isSelf ||
                                !t.customMessage!!.status.isNullOrEmpty()
                            ) {
                                return@click
                            }
                            // Both buttons send a custom reply that carries the same game JSON, a
                            // status and linkMsgId = t.msgId, which ties the reply to this
                            // invitation. Each reply also carries a push text built from the
                            // current user's name, and a toast confirms the choice.
                            XPopup.Builder(it.context)
                                .asCustom(
                                    ConfirmPopup(
                                        it.context,
                                        "${t.timMessage.nickName}邀请你玩${body.gameName}",
                                        cancelText = "拒绝",
                                        confirmText = "接受",
                                        onCancelClick = {
                                            MsgSender.sendCustomMsg(
                                                CustomMessage(
                                                    CustomMessage.rejectGameInvite,
                                                    body.toJson(),
                                                    status = "reject",
                                                    linkMsgId = t.msgId
                                                ), if (isC2C) t.timMessage.userID else t.timMessage.groupID, isC2C,
                                                "${ImVM.user.name}拒绝了你的游戏邀请"
                                            )
                                            ToastUtils.showShort("已拒绝")
                                        },
                                        onOkClick = {
                                            MsgSender.sendCustomMsg(
                                                CustomMessage(
                                                    CustomMessage.acceptGameInvite,
                                                    body.toJson(),
                                                    status = "accept",
                                                    linkMsgId = t.msgId
                                                ), if (isC2C) t.timMessage.userID else t.timMessage.groupID, isC2C,
                                                "${ImVM.user.name}接受了你的游戏邀请"
                                            )
                                            ToastUtils.showShort("已接受")
                                        }
                                    )
                                )
                                .show()
                        }
                    }
                    // Accept and reject replies hide both the time and the chat bubble, so the row
                    // shows nothing of its own.
                    CustomMessage.acceptGameInvite -> {
                        holder.getView<View>(R.id.time).gone()
                        holder.getView<View>(R.id.llChat).gone()
                    }
                    CustomMessage.rejectGameInvite -> {
                        holder.getView<View>(R.id.time).gone()
                        holder.getView<View>(R.id.llChat).gone()
                    }
                    CustomMessage.sendGift -> {
                        holder.getView<View>(R.id.ivAvatar).visible()
                        holder.getView<ImageView>(R.id.ivAvatar)
                            .load(t.timMessage.getDisplayAvatar(), placeholder = R.mipmap.def_avatar, isCircle = true)
                        val body = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()
                            .fromJson<ImGiftData>(
                                t.customMessage!!.data,
                                object : TypeToken<ImGiftData>() {}.type
                            )
                        holder.getView<View>(R.id.llGift).visible()
                        holder.getView<ImageView>(R.id.ivGiftImage).load(body.giftImage)
                        // Both lines switch their wording on isSelf: one form for a gift the user
                        // sent and another for a gift received.
                        holder.getView<TextView>(R.id.tvGiftName).text =
                            "送${if (t.timMessage.isSelf) "出" else "来"}一个 ${body.giftName}"
                        holder.getView<TextView>(R.id.tvGiftPrice).text =
                            "送${if (t.timMessage.isSelf) "出" else "来"}金额${body.giftPrice}"
                        // The popup gets the claim id, the self flag, the current status, the
                        // parsed gift and the sender's avatar and name. Its callback sends a
                        // receiveGift reply linked by msgId back to the same user or group, then
                        // shows a toast.
                        holder.getView<View>(R.id.llGift).click {
                            XPopup.Builder(it.context)
                                .asCustom(
                                    ReceiveGiftPopup(
                                        it.context,
                                        body.claimId,
                                        t.timMessage.isSelf,
                                        t.customMessage!!.status,
                                        body,
                                        t.timMessage.faceUrl,
                                        t.timMessage.nickName
                                    ) {
                                        MsgSender.sendCustomMsg(
                                            CustomMessage(
                                                CustomMessage.receiveGift,
                                                body.toJson(),
                                                status = "receive",
                                                linkMsgId = t.msgId
                                            ), if (isC2C) t.timMessage.userID else t.timMessage.groupID, isC2C,
                                            "${ImVM.user.name}领取了你的礼物"
                                        )
                                        ToastUtils.showShort("已领取")
                                    }
                                )
                                .show()
                        }
                        // A non-empty status disables the card. The click listener set above stays
                        // attached, but a disabled view does not fire it.
                        if (t.customMessage!!.status.isNullOrEmpty()) {
                            holder.getView<View>(R.id.llGift).enable()
                        } else {
                            holder.getView<View>(R.id.llGift).disable()
                        }
                    }
                    // Claim notifications for gifts and red packets render as a centred tip from
                    // getDisplayType instead of a bubble, with the time hidden.
                    CustomMessage.receiveGift, CustomMessage.receiveRedPkg -> {
                        holder.getView<View>(R.id.time).gone()
                        holder.getView<View>(R.id.tips).visible()
                        holder.getView<TextView>(R.id.tips).text =
                            t.timMessage.getDisplayType()
                    }
                    CustomMessage.sendRedPkg -> {
                        holder.getView<View>(R.id.ivAvatar).visible()
                        holder.getView<ImageView>(R.id.ivAvatar)
                            .load(t.timMessage.getDisplayAvatar(), placeholder = R.mipmap.def_avatar, isCircle = true)
                        val body = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()
                            .fromJson<ImDiamondData>(
                                t.customMessage!!.data,
                                object : TypeToken<ImDiamondData>() {}.type
                            )
                        val tvRedPkg = holder.getView<TextView>(R.id.tvRedPkg)
                        tvRedPkg.visible()
                        tvRedPkg.text = body.desc
                        // There are three outcomes. The sender always goes to the result screen
                        // for pkgId. Another user with an empty status gets the claim popup. Once
                        // a status is set, that user also goes to the result screen.
                        tvRedPkg.click {
                            if (t.timMessage.isSelf) {
                                val intent = Intent(tvRedPkg.context, DaShangResultActivity::class.java)
                                // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even when the
                                // view's context is not an Activity.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                intent.putExtras(arrayOf<Pair<String, Any?>>("pkgId" to body.claimId).toBundle()!!)
                                tvRedPkg.context.startActivity(intent)
                            } else {
                                if (t.customMessage!!.status.isNullOrEmpty()) {
                                    XPopup.Builder(it.context)
                                        .asCustom(
                                            ReceiveDiamondPopup(
                                                it.context,
                                                body,
                                                t.timMessage.isSelf,
                                                t.customMessage!!.status
                                            ) {
                                                // Claiming sends a receiveRedPkg reply linked to
                                                // this packet's msgId, with status receive, to the
                                                // same user or group.
                                                MsgSender.sendCustomMsg(
                                                    CustomMessage(
                                                        CustomMessage.receiveRedPkg,
                                                        body.toJson(),
                                                        status = "receive",
                                                        linkMsgId = t.msgId
                                                    ), if (isC2C) t.timMessage.userID else t.timMessage.groupID, isC2C,
                                                    "${ImVM.user.name}领取了你的红包"
                                                )
                                                ToastUtils.showShort("已领取")
                                            }
                                        )
                                        .show()
                                } else {
                                    val intent = Intent(tvRedPkg.context, DaShangResultActivity::class.java)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    intent.putExtras(arrayOf<Pair<String, Any?>>("pkgId" to body.claimId).toBundle()!!)
                                    tvRedPkg.context.startActivity(intent)
                                }
                            }
                        }
                        // A set status dims the packet to half opacity. Unlike the gift card it
                        // stays clickable, so the result screen is still reachable.
                        if (t.customMessage!!.status.isNullOrEmpty()) {
                            tvRedPkg.alpha = 1f
                        } else {
                            tvRedPkg.alpha = 0.5f
                        }
                    }
                    // A quoted reply shows the new content in tvMsg and the quoted text in
                    // tvRefMsg, inside the same llText container as plain text.
                    CustomMessage.refMessage -> {
                        holder.getView<View>(R.id.llText).visible()
                        holder.getView<View>(R.id.ivAvatar).visible()
                        holder.getView<ImageView>(R.id.ivAvatar)
                            .load(t.timMessage.getDisplayAvatar(), placeholder = R.mipmap.def_avatar, isCircle = true)
                        val body = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()
                            .fromJson<RefMessageData>(
                                t.customMessage!!.data,
                                object : TypeToken<RefMessageData>() {}.type
                            )
                        holder.getView<View>(R.id.tvMsg).visible()
                        Util.parseEmoji(holder.getView<TextView>(R.id.tvMsg), body.content)
                        processHighlight(holder, t, position, holder.getView<TextView>(R.id.tvMsg))
                        processLongPress(msgVM, holder.getView<TextView>(R.id.tvMsg), position, t)

                        val tvRefMsg = holder.getView<TextView>(R.id.tvRefMsg)
                        tvRefMsg.visible()
                        Util.parseEmoji(tvRefMsg, body.refText)
                        // Only a quote with an image path reacts to a tap. No source view is
                        // passed, so the viewer opens without a thumbnail to start from.
                        tvRefMsg.click {
                            if (body.refImgPath.isNullOrEmpty()) return@click
                            XPopup.Builder(tvRefMsg.context)
                                .asImageViewer(
                                    null,
                                    body.refImgPath,
                                    GlideImageLoader()
                                )
                                .show()
                        }
                    }
                    // A shared moment card opens MomentDetailActivity with the timeline id under
                    // the key "id".
                    CustomMessage.shareTimeline -> {
                        holder.getView<View>(R.id.llMoment).visible()
                        holder.getView<View>(R.id.ivAvatar).visible()
                        holder.getView<ImageView>(R.id.ivAvatar)
                            .load(t.timMessage.getDisplayAvatar(), placeholder = R.mipmap.def_avatar, isCircle = true)
                        val body = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()
                            .fromJson<ImMomentData>(
                                t.customMessage!!.data,
                                object : TypeToken<ImMomentData>() {}.type
                            )
                        holder.getView<View>(R.id.llMoment).click {
                            val intent = Intent(it.context, MomentDetailActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent.putExtras(arrayOf<Pair<String, Any?>>("id" to body.timelineId).toBundle()!!)
                            it.context.startActivity(intent)
                        }
                        val tvMomentContent = holder.getView<TextView>(R.id.tvMomentContent)
                        tvMomentContent.visible()
                        tvMomentContent.text = body.content
                        Util.parseEmoji(tvMomentContent, body.content)
                        // ivMomentImage is not in the reset list above, so it is switched both
                        // ways on every bind. Otherwise a recycled holder could keep the previous
                        // moment's picture.
                        if (body.imageUrl.isNullOrEmpty()) {
                            holder.getView<ImageView>(R.id.ivMomentImage).gone()
                        } else {
                            holder.getView<ImageView>(R.id.ivMomentImage).apply {
                                visible()
                                load(
                                    body.imageUrl,
                                    roundRadius = AdaptScreenUtils.pt2Px(8f)
                                )
                            }
                        }
                    }
                }
            }
            // Group system tips show t.text as a centred tip; the avatar and bubble children stay
            // hidden.
            V2TIMMessage.V2TIM_ELEM_TYPE_GROUP_TIPS -> {
                holder.getView<View>(R.id.tips).visible()
                holder.getView<TextView>(R.id.tips).text = t.text
            }
        }
    }
}

/**
 * Installs the long-press menu on targetView, except for messages whose userID is "administrator".
 * The XPopup builder is made once per bind and reused on each press. The items are picked at press
 * time from the element type, the custom type and whether this is the user's own message sent less
 * than two minutes ago.
 */
private fun processLongPress(
    msgVM: MsgVM,
    targetView: View,
    position: Int,
    t: MessageWrapper
) {
    if (t.timMessage.userID == "administrator") return
    // The menu is 100 pt wide in pixels, has no shadow backdrop, does not request focus and is
    // attached to targetView.
    val builder = XPopup.Builder(targetView.context)
        .isRequestFocus(false)
        .popupWidth(AdaptScreenUtils.pt2Px(100f))
        .hasShadowBg(false)
        .watchView(targetView)
    var list = arrayOf("")
    targetView.setOnLongClickListener {
        // The timestamp is in seconds, hence * 1000. Example: a message stamped 1,000,000 s is
        // 1,000,000,000 ms. Pressed at 1,000,100,000 ms the gap is 100,000 ms, under the 120,000
        // ms limit, so an own message still offers revoke.
        var isWithinTime = System.currentTimeMillis() - t.timMessage.timestamp * 1000 < 2 * 60 * 1000 && t.timMessage.isSelf
        when (t.timMessage.elemType) {
            V2TIMMessage.V2TIM_ELEM_TYPE_TEXT -> {
                // The labels must match the when branches in the selection callback exactly,
                // because the tapped item is dispatched by its text.
                list = if (isWithinTime) {
                    arrayOf("复制", "引用", "撤回", "删除")
                } else {
                    arrayOf("复制", "引用", "删除")
                }
            }
            // Among custom types, refMessage offers revoke only inside the window and delete
            // always.
            V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM -> {
                when (t.customMessage!!.type) {
                    CustomMessage.refMessage -> {
                        list = if (isWithinTime) {
                            arrayOf("撤回", "删除")
                        } else {
                            arrayOf("删除")
                        }
                    }
                }
            }
            V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE -> {
                list = if (isWithinTime) {
                    arrayOf("引用", "撤回", "删除")
                } else {
                    arrayOf("引用", "删除")
                }
            }
            else -> list = arrayOf("删除")
        }
        // The callback receives the tapped label. Delete removes by the position captured at bind
        // time. Quote posts the whole wrapper on LiveEventBus's SetRefMsg channel for its
        // observers.
        builder.asAttachList(list, null) { _, text ->
            when (text) {
                "删除" -> msgVM.deleteLocalMessage(position)
                "复制" -> {
                    ClipboardUtils.copyText(t.text)
                    ToastUtils.showShort("已复制")
                }
                "引用" -> LiveEventBus.get<Any>(EventAction.SetRefMsg).post(t)
                "撤回" -> {
                    // The window is checked again at tap time, because the menu can stay open past
                    // the two minutes after it was built.
                    isWithinTime = System.currentTimeMillis() - t.timMessage.timestamp * 1000 < 2 * 60 * 1000 && t.timMessage.isSelf
                    if (!isWithinTime) {
                        ToastUtils.showShort("消息发送超过2分钟，无法撤回")
                        return@asAttachList
                    }
                    MsgSender.revokeMsg(t.timMessage)
                }
            }
        }.show()
        // Returning true consumes the long press, so the view's click listener does not also fire.
        true
    }
}
