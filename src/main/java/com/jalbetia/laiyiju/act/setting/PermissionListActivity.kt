/*
 * Lists four permission rows, each with a left subtext and a right image. Tapping the subtext
 * opens PermissionDetailActivity with a "permissionType" key that picks the explanation to show.
 * Tapping the image opens the app's system settings page, where the user can change grants.
 * onResume reads the current grant state each time the screen returns and switches every row's
 * image between an on icon and an off icon. This means changes made in settings show up when the
 * user comes back.
 */
package com.jalbetia.laiyiju.act.setting

import android.Manifest
import android.content.Intent
import com.blankj.utilcode.util.PermissionUtils
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.toBundle
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.BaseTitleActivity
import kotlinx.android.synthetic.main.activity_permission_list.*

class PermissionListActivity : BaseTitleActivity() {
    override fun getBodyLayout(): Int = R.layout.activity_permission_list

    override fun initView() {
        super.initView()
        setupTitleBar("设置手机权限")

        // Each key sent here must equal a branch in PermissionDetailActivity's when, or the detail
        // screen shows blank text. The rows map as slFile to "file", slMisc to "misc", slCamera to
        // "camera" and slPicture to "picture".
        slFile.leftSubTextView().click {
            val intent = Intent(this, PermissionDetailActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtras(arrayOf("permissionType" to "file").toBundle()!!)
            startActivity(intent)
        }
        slFile.rightImageView().click {
            // Permissions are not toggled on this screen. The user changes them in system
            // settings, and onResume shows the result on return.
            PermissionUtils.launchAppDetailsSettings()
        }
        slMisc.leftSubTextView().click {
            val intent = Intent(this, PermissionDetailActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtras(arrayOf("permissionType" to "misc").toBundle()!!)
            startActivity(intent)
        }
        slMisc.rightImageView().click {
            PermissionUtils.launchAppDetailsSettings()
        }
        slCamera.leftSubTextView().click {
            val intent = Intent(this, PermissionDetailActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtras(arrayOf("permissionType" to "camera").toBundle()!!)
            startActivity(intent)
        }
        slCamera.rightImageView().click {
            PermissionUtils.launchAppDetailsSettings()
        }
        slPicture.leftSubTextView().click {
            val intent = Intent(this, PermissionDetailActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtras(arrayOf("permissionType" to "picture").toBundle()!!)
            startActivity(intent)
        }
        slPicture.rightImageView().click {
            PermissionUtils.launchAppDetailsSettings()
        }
    }

    override fun initData() {
    }

    // This runs on every return to the foreground, including back from system settings, so the
    // icons track grants made or revoked there.
    override fun onResume() {
        super.onResume()
        // "STORAGE" is the permission group name understood by PermissionUtils
        val hasStorage = PermissionUtils.isGranted("STORAGE")
        val hasMisc = PermissionUtils.isGranted(Manifest.permission.RECORD_AUDIO)
        val hasCamera = PermissionUtils.isGranted(Manifest.permission.CAMERA)
        // slFile and slPicture both follow hasStorage, so they always show the same icon. slMisc
        // follows RECORD_AUDIO and slCamera follows CAMERA.
        slFile.setup(rightImg = if (hasStorage) R.mipmap.kaiguan_icon else R.mipmap.wei_kai_icon)
        slMisc.setup(rightImg = if (hasMisc) R.mipmap.kaiguan_icon else R.mipmap.wei_kai_icon)
        slCamera.setup(rightImg = if (hasCamera) R.mipmap.kaiguan_icon else R.mipmap.wei_kai_icon)
        slPicture.setup(rightImg = if (hasStorage) R.mipmap.kaiguan_icon else R.mipmap.wei_kai_icon)
    }
}
