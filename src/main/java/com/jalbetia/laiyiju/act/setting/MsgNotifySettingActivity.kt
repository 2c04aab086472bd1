/*
 * Shows five notification switches and keeps them in step with NotifyConfigVM.notifyConfig. On
 * each emission the observer redraws every icon and subtitle and sets fresh click handlers. A tap
 * sends the flipped value of one switch to saveNotifyConfig, and a loading popup follows that
 * save's state. When a save succeeds the config is fetched again, and the new emission triggers
 * the redraw. So the screen shows the re-fetched values rather than guessing them locally.
 */
package com.jalbetia.laiyiju.act.setting

import androidx.lifecycle.Observer
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.visible
import com.lxj.androidktx.widget.SuperLayout
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.BaseTitleActivity
import com.jalbetia.laiyiju.vm.NotifyConfig
import com.jalbetia.laiyiju.vm.NotifyConfigVM
import com.jalbetia.laiyiju.vm.UserVM

class MsgNotifySettingActivity : BaseTitleActivity() {
    val userVM: UserVM by lazy { getVM(UserVM::class.java) }
    /**
     * The popup cannot be closed by tapping outside it, and it has no text; its visibility is
     * driven by the save state wired below.
     */
    val loadingPopupView: LoadingPopupView by lazy {
        XPopup.Builder(this).dismissOnTouchOutside(false).asLoading("")
    }

    // 获取布局 ID
    override fun getBodyLayout(): Int = R.layout.activity_msg_notify_setting

    // 初始化视图
    override fun initView() {
        super.initView()

        setupTitleBar("新消息通知")
    }

    // 初始化数据
    override fun initData() {
        /**
         * 在界面上显示通知设置的详细配置项，
         * 包括非好友动态互动通知开关、好友动态互动通知开关、新消息通知显示内容开关、震动开关和声音开关
         * 每个开关根据其状态切换图标，前三项同时切换说明文字
         */
        NotifyConfigVM.notifyConfig.observe(this, Observer<NotifyConfig> { config ->
            //非好友动态互动通知
            findViewById<SuperLayout>(R.id.slNotifyNoFriend).rightImageView().run {
                visible() // 显示图像视图
                setImageResource(if (config.nCofNo == 1) R.mipmap.kaiguan_icon else R.mipmap.wei_kai_icon) // 根据开关状态设置图标
                // A value of 1 means on. The handler captures the config from this emission and
                // sends the opposite value, so nCofNo = 1 sends saveNotifyConfig(0). Only the
                // first argument is set.
                click { NotifyConfigVM.saveNotifyConfig(if (config.nCofNo == 1) 0 else 1) } // 设置点击事件，切换开关状态
            }
            findViewById<SuperLayout>(R.id.slNotifyNoFriend).leftSubTextView().run {
                text = if (config.nCofNo == 1) "关闭后，无法收到非好友的动态互动消息" else "开启后，将收到非好友的动态互动消息" // 根据开关状态设置说明文字
            }

            //好友动态互动通知
            findViewById<SuperLayout>(R.id.slNotifyFriend).rightImageView().run {
                visible()
                setImageResource(if (config.nCofYes == 1) R.mipmap.kaiguan_icon else R.mipmap.wei_kai_icon)
                // The friend switch's value goes in the second argument, with the first left null.
                click { NotifyConfigVM.saveNotifyConfig(null, if (config.nCofYes == 1) 0 else 1) }
            }
            findViewById<SuperLayout>(R.id.slNotifyFriend).leftSubTextView().run {
                text = if (config.nCofYes == 1) "关闭后，无法收到好友的动态互动消息" else "开启后，将收到好友的动态互动消息"
            }


            //新消息通知显示发送人和内容
            findViewById<SuperLayout>(R.id.slNotifyShowMsg).rightImageView().run {
                visible()
                setImageResource(if (config.nShowContent == 1) R.mipmap.kaiguan_icon else R.mipmap.wei_kai_icon)
                // The show-content switch's value goes in the third argument.
                click { NotifyConfigVM.saveNotifyConfig(null, null, if (config.nShowContent == 1) 0 else 1) }
            }
            findViewById<SuperLayout>(R.id.slNotifyShowMsg).leftSubTextView().run {
                text = if (config.nShowContent == 1) "关闭后，新消息通知将不显示发送人和内容" else "开启后，新消息通知将显示发送人和内容"
            }


            //震动
            findViewById<SuperLayout>(R.id.slZhenDong).rightImageView().run {
                visible()
                setImageResource(if (config.nVibrate == 1) R.mipmap.kaiguan_icon else R.mipmap.wei_kai_icon)
                // Vibrate goes in the fifth argument, while sound below uses the fourth. The
                // argument order does not follow the order of the rows on screen.
                click { NotifyConfigVM.saveNotifyConfig(null, null, null, null, if (config.nVibrate == 1) 0 else 1) }
            }

            //声音
            findViewById<SuperLayout>(R.id.slVoice).rightImageView().run {
                visible()
                setImageResource(if (config.nSound == 1) R.mipmap.kaiguan_icon else R.mipmap.wei_kai_icon)
                click {
                    // Sound goes in the fourth argument, so nSound = 0 sends
                    // saveNotifyConfig(null, null, null, 1).
                    NotifyConfigVM.saveNotifyConfig(null, null, null, if (config.nSound == 1) 0 else 1)
                }
            }
        }, true)
        // The re-fetch runs only after a successful save. The click handlers set above keep the
        // old config until the observer runs again with the fetched value.
        loadingPopupView.observeState(this, NotifyConfigVM.saveNotifyConfig, onSuccess = {
            NotifyConfigVM.getNotifyConfig()
        })
    }
}
