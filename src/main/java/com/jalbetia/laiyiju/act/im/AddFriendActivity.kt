/*
 * Add-friend screen built on BaseTitleActivity. It has a search button, a row showing the user's
 * sIde, and a scan row. Tapping the ID row opens an AddFriendQrCodePopup built from the user's id.
 * Tapping the scan row starts QrCodeUtil with request code 1, and the scan result comes back
 * through onActivityResult.
 */
package com.jalbetia.laiyiju.act.im

import android.content.Intent
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.visible
import com.lxj.androidktx.util.QrCodeUtil
import com.lxj.androidktx.widget.ShapeEditText
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.androidktx.widget.SuperLayout
import com.lxj.xpopup.XPopup
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.BaseTitleActivity
import com.jalbetia.laiyiju.pop.AddFriendQrCodePopup
import com.jalbetia.laiyiju.vm.AppVM
import com.jalbetia.laiyiju.vm.im.FriendVM

/**
 * Description: <添加好友>
 */
class AddFriendActivity : BaseTitleActivity() {

    val friendVM by lazy { getVM<FriendVM>() }
    override fun getBodyLayout() = R.layout.activity_add_friend

    override fun initData() {

    }

    override fun initView() {
        super.initView()
        setupTitleBar("添加好友")

        findViewById<ShapeTextView>(R.id.btnSearch).click {
            val phone = findViewById<ShapeEditText>(R.id.etPhone).text.toString().trim()
        }

        findViewById<SuperLayout>(R.id.slQrCode).leftSubTextView().visible()
        findViewById<SuperLayout>(R.id.slQrCode).leftSubTextView().text = "我的ID号：${AppVM.userData.value?.sIde}"

        findViewById<SuperLayout>(R.id.slQrCode).click {
            // userData must already hold a value when this row is tapped, or the non-null
            // assertion throws.
            XPopup.Builder(this).asCustom(AddFriendQrCodePopup(this, AppVM.userData.value!!.id.toString())).show()
        }

        // request code 1: QR code scan
        findViewById<SuperLayout>(R.id.slScan).click {
            QrCodeUtil.start(this, 1)
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for request code 1, the scan started above, are read. Other request codes
        // are left to the super call.
        if (requestCode == 1) {
            val qrCodeResult = QrCodeUtil.fetchResult(requestCode, data)
        }
    }
}
