/*
 * Shows whether youth mode is on for the current user and lets them switch it. The user-data
 * observer sets isOpen and then calls setupUI, so the screen redraws whenever the user data
 * changes. Both states send the user to ChildModeSetPswActivity and close this screen.
 */
package com.jalbetia.laiyiju.act.childmode

import androidx.lifecycle.Observer
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.startActivity
import com.lxj.androidktx.core.visible
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.BaseTitleActivity
import com.jalbetia.laiyiju.vm.AppVM
import com.jalbetia.laiyiju.vm.User
import kotlinx.android.synthetic.main.activity_child_mode.*

class ChildModeActivity : BaseTitleActivity() {
    // True only when the observed user's nYouthModel equals 1; a null user or a null field gives
    // false.
    var isOpen = false

    override fun getBodyLayout() = R.layout.activity_child_mode

    override fun initData() {

    }

    override fun initView() {
        super.initView()
        setupTitleBar("青少年模式")
        AppVM.userData.observe(this, Observer<User?> {
            isOpen = it?.nYouthModel != null && it?.nYouthModel==1
            setupUI()
        },true)
    }

    // Rebinds the icon, texts, ll2 visibility and button click on every call, so repeated observer
    // updates replace the earlier state.
    fun setupUI() {
        if(isOpen){
            icon.setImageResource(R.mipmap.qingshaonian_kaiqi)
            tv0.text = "青少年模式已开启"
            tv1.text = "在青少年模式中，您将无法使用发现及消息功能。"
            ll2.gone()
            btnOpen.text="关闭青少年模式"
            btnOpen.click {
                startActivity<ChildModeSetPswActivity>()
                finish()
            }
        }else{
            icon.setImageResource(R.mipmap.qingshaonian_weikaiqi)
            tv0.text = "青少年模式"
            tv1.text = "青少年模式是来一局APP为促进青少年健康成长做出的尝试，开启青少年莫时候，未成年将无法使用发现及消息功\n能。"
            // ll2 is shown only while youth mode is off.
            ll2.visible()
            btnOpen.text="开启青少年模式"
            btnOpen.click {
                startActivity<ChildModeSetPswActivity>()
                finish()
            }
        }
    }
}
