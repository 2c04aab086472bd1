/*
 * Shows why the app asks for one phone permission, chosen by the "permissionType" string extra,
 * plus a tappable span inside a fixed text. The extra is read lazily on first use in initView. The
 * when block maps it to a title and a body text for the two TextViews. No data is loaded
 * afterwards.
 */
package com.jalbetia.laiyiju.act.setting

import android.widget.TextView
import com.blankj.utilcode.util.ToastUtils
import com.lxj.androidktx.core.clickSpan
import com.lxj.androidktx.core.color
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.BaseTitleActivity
import kotlinx.android.synthetic.main.activity_permission_detail.*

class PermissionDetailActivity : BaseTitleActivity() {

    // This is null when the extra is absent. In that case no branch of the when below matches.
    val permissionType by lazy { intent.getStringExtra("permissionType") }

    override fun getBodyLayout(): Int = R.layout.activity_permission_detail

    override fun initView() {
        super.initView()
        setupTitleBar("设置手机权限")

        // Both values stay empty for null or for any key other than "camera", "picture", "file" or
        // "misc". Both TextViews then end up blank.
        var title = ""
        var text = ""
        when(permissionType){
            "camera" -> {
                title = "相机权限使用目的"
                text = "访问相机是为了提供发布图片信息等功能"
            }
            "picture" -> {
                title = "相册权限使用目的"
                text = "访问相册是为了提供图片的上传、发布、下载等功能"
            }
            "file" -> {
                title = "文件存储使用目的"
                text = "使用文件存储和访问，是为了你更好的使用来一局App"
            }
            "misc" -> {
                title = "麦克风权限使用目的"
                text = "访问麦克风是为了更好的向你提供发布语音动态、进行游戏语音等功能"
            }
        }
        permTitle.text = title
        text1.text = text

        // This colours the characters 2..8 of text4's current text and makes them clickable. The
        // click only shows a short toast, and it relies on text4 already holding enough text for
        // that range.
        text4.clickSpan(range = 2..8, color = color(R.color.colorPrimary)){
            ToastUtils.showShort("跳转隐私政策")
        }
    }

    override fun initData() {
    }
}
