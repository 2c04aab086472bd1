/*
 * Lets the user choose one of three visibility levels for a moment. Tapping a row stores its level
 * in type and calls setup, which redraws all three row icons so only the matching row shows the
 * selected image. Tapping the title bar's right button posts type on the SelectMomentVisible event
 * channel and closes the screen.
 */
package com.jalbetia.laiyiju.act.moment

import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.core.click
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.BaseTitleActivity
import com.jalbetia.laiyiju.global.EventAction
import kotlinx.android.synthetic.main.activity_shui_neng_kan.*

class ShuiNengKanActivity:BaseTitleActivity() {

    var type = 0//0: 所有人 1：好友可见 2：私密

    override fun getBodyLayout(): Int {
        return R.layout.activity_shui_neng_kan
    }

    override fun initView() {
        super.initView()

        setupTitleBar("谁可以看", rightText = "完成", showLine = true)


        slAll.click {
            type = 0
            setup()
        }

        slFriend.click {
            type = 1
            setup()
        }

        slSelf.click {
            type = 2
            setup()
        }



        // Draws the icons once at start, so the default level 0 row shows as selected before any
        // tap.
        setup()
    }

    fun setup() {
        slAll.leftImageView().setImageResource(if(type==0) R.mipmap.xuanzhong_icon else R.mipmap.weixuanzhong_icon)
        slFriend.leftImageView().setImageResource(if(type==1) R.mipmap.xuanzhong_icon else R.mipmap.weixuanzhong_icon)
        slSelf.leftImageView().setImageResource(if(type==2) R.mipmap.xuanzhong_icon else R.mipmap.weixuanzhong_icon)

    }

    override fun initData() {

    }

    override fun onRightClick() {
        super.onRightClick()
        // The level is sent as an Int on an Any-typed channel, so receivers must cast it.
        LiveEventBus.get<Any>(EventAction.SelectMomentVisible).post(type)
        finish()
    }

}
