/*
 * Builds the settings screen: initView wires each row to a click action, while initData does
 * nothing. Rows open notification and permission settings, show and clear the Glide photo cache
 * directory, log out, start a chat with the first customer-service id from SystemVM, or open an
 * about page in WebActivity with its title bar hidden.
 */
package com.jalbetia.laiyiju.act.setting

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.lxj.androidktx.base.WebActivity
import com.lxj.androidktx.core.click
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.BaseTitleActivity
import com.jalbetia.laiyiju.act.LoginActivity
import com.jalbetia.laiyiju.act.im.ChatActivity
import com.jalbetia.laiyiju.vm.AppVM
import com.jalbetia.laiyiju.vm.SystemVM

class SettingActivity : BaseTitleActivity() {
    override fun getBodyLayout() = R.layout.activity_setting

    override fun initView() {
        super.initView()
        setupTitleBar("设置")

        findViewById<View>(R.id.tvMsg).click {
            startActivity(Intent(this, MsgNotifySettingActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        findViewById<View>(R.id.tvPermission).click {
            startActivity(Intent(this, PermissionListActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        //缓存
        val file = Glide.getPhotoCacheDir(this)
        // If FileUtils.getSize returns null, the label falls back to "0".
        findViewById<TextView>(R.id.tvCache).text = FileUtils.getSize(file) ?: "0"
        findViewById<View>(R.id.llCache).click {
            // After deleting, the label is set to "0" directly instead of measuring the directory
            // again.
            FileUtils.delete(file)
            findViewById<TextView>(R.id.tvCache).text = "0"
        }



        findViewById<TextView>(R.id.btnLogout).click {
            // The session is cleared before LoginActivity starts, and finish removes this screen
            // from the back stack.
            AppVM.logout()
            startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            finish()
        }

        findViewById<View>(R.id.tvKefu).click {
            val idList = SystemVM.kefuIds.value
            // A null or empty id list only shows a toast. Otherwise the chat opens with the first
            // id.
            if(idList.isNullOrEmpty()){
                ToastUtils.showShort("客服为空")
                return@click
            }else{
                ChatActivity.start(SystemVM.kefuIds.value!![0], true)
            }

        }

        findViewById<View>(R.id.tvAbout).click {
            WebActivity.start(url = "http://app.example/static/about.html?hideNav=no", hideTitleBar = true)
        }

    }

    override fun initData() {
    }
}
