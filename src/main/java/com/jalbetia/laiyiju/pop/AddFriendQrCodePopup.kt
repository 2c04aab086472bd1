/*
 * Shows a centered card for one user: a QR code of an add-friend invite link built from userID,
 * plus that user's avatar, name and level loaded through UserVM. The card can be saved to the
 * album as an image, or the invite can be shared through ShareH5Popup; onCreate wires all of this
 * and then requests the user.
 */
package com.jalbetia.laiyiju.pop

import android.content.Context
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import com.blankj.utilcode.util.ToastUtils
import com.king.zxing.util.CodeUtils
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.saveToAlbum
import com.lxj.androidktx.core.toBitmap
import com.lxj.androidktx.widget.RoundImageView
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.statelayout.StateLayout
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.CenterPopupView
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.vm.AppVM
import com.jalbetia.laiyiju.vm.UserVM
import android.widget.LinearLayout

/**
 * Centered popup that shows the add-friend QR code and profile card of userID,
 * with save and share actions.
 */
class AddFriendQrCodePopup : CenterPopupView {
    /**
     * Resolved on first use in onCreate; the popup's context must be a FragmentActivity or the
     * cast throws a ClassCastException.
     */
    val userVM by lazy { (context as FragmentActivity).getVM<UserVM>() }
    override fun getMaxWidth(): Int {
        return 0
    }

    var userID: String = ""

    override fun getImplLayoutId(): Int {
        return R.layout.popup_add_friend_qrcode
    }


    /**
     * userID is stored here and read only in onCreate, for the QR link and the profile request.
     */
    constructor(context: Context, userID: String) : super(context) {
        this.userID = userID
    }


    override fun onCreate() {
        super.onCreate()
        findViewById<ImageView>(R.id.ivClose).click { dismiss() }
        // Encodes userID, the user the card shows. 400 is the bitmap size passed to CodeUtils.
        findViewById<ImageView>(R.id.ivQr).setImageBitmap(
            CodeUtils.createQRCode(
                "http://h5.example/static/invite.html?hideNav=yes&action=addFriend&uid=${userID}",
                400
            )
        )
        findViewById<ImageView>(R.id.ivSave).click {
            // Renders only the llBmp container into a bitmap, not the whole popup; the toast and
            // dismiss run from the save callback.
            findViewById<LinearLayout>(R.id.llBmp).toBitmap().saveToAlbum { path, uri ->
                ToastUtils.showShort("保存成功")
                dismiss()
            }
        }
        // The shared link carries the logged-in user's id from AppVM rather than userID, and the
        // title uses their display name only when logged in.
        findViewById<ImageView>(R.id.ivShare).click {
            XPopup.Builder(context).asCustom(
                ShareH5Popup(
                    context,
                    "http://h5.example/static/invite.html?hideNav=yes&action=addFriend&uid=${AppVM.userData.value?.id}",
                    if (AppVM.isLogin()) AppVM.userData.value?.getDisplayName() + "等你来一局" else "我在来一局App等你",
                    "海量小游戏，合作与对战，大家一起嗨翻天"
                )
            ).show()
        }
        // Registered before getUser below so that request's result reaches onDataChange; a null
        // value leaves the views unchanged.
        findViewById<StateLayout>(R.id.slUser).observeState(context as FragmentActivity, userVM.userResult,
            onDataChange = {
                val user = userVM.userResult.value
                if (user != null){
                    findViewById<RoundImageView>(R.id.ivAvatar).apply{
                        load(user.sPhoto, R.mipmap.def_avatar_round, isCircle = true)
                    }
                    findViewById<ShapeTextView>(R.id.tvName).apply {
                        text = user.getDisplayName()
                    }
                    findViewById<ShapeTextView>(R.id.tvLevel).apply {
                        // A missing level shows as 0, so sLevel null gives "0级".
                        text = "${user.sLevel ?: 0}级"
                    }
                }
            }
        )
        userVM.getUser(userID)
    }


}
