/*
 * Builds the messaging screen: a two-tab bar tied to a pager holding a conversation list and a
 * friend list, plus an add button whose popup menu opens the user's QR code, a scanner, user
 * search or group creation. The scanner is launched with request code 1. Its result comes back
 * through onActivityResult, which turns a scanned add-friend code into a friend request through
 * FriendVM.
 */
package com.jalbetia.laiyiju.frag.im

import android.content.Intent
import android.view.Gravity
import android.widget.ImageView
import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.LogUtils
import com.lxj.androidktx.base.PagerLazyFragment
import com.lxj.androidktx.core.bindFragment
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.parseQueryParams
import com.lxj.androidktx.core.postDelay
import com.lxj.androidktx.util.QrCodeUtil
import com.lxj.androidktx.widget.TabBar
import com.lxj.androidktx.widget.pager.SuperViewPager
import com.lxj.xpopup.XPopup
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.im.CreateGroupActivity
import com.jalbetia.laiyiju.act.im.SearchUserActivity
import com.jalbetia.laiyiju.frag.HaoYouFragment
import com.jalbetia.laiyiju.pop.AddFriendQrCodePopup
import com.jalbetia.laiyiju.vm.AppVM
import com.jalbetia.laiyiju.vm.im.FriendVM

class ImFragment : PagerLazyFragment(){
    /**
     * Resolved lazily, so the view model is only obtained when a scan result first needs it.
     */
    val friendVM by lazy { getVM(FriendVM::class.java) }
    /**
     * Tab order must match the fragment order given to the pager in initView: the first entry
     * pairs with ConversationFragment, the second with HaoYouFragment.
     */
    val tabs = listOf(
        TabBar.Tab("消息",R.mipmap.ic_indicator_none,R.mipmap.ic_indicator_selected),
        TabBar.Tab("好友",R.mipmap.ic_indicator_none,R.mipmap.ic_indicator_selected)
    )
    override fun getLayoutId(): Int  = R.layout.fragment_message

    override fun initView() {
        requireView().findViewById<TabBar>(R.id.tabMessage)
            .setTabs(tabs)
        requireView().findViewById<SuperViewPager>(R.id.msgPager).bindFragment(
            childFragmentManager, listOf(
                ConversationFragment(), HaoYouFragment()
            )
        )
        // A limit of 3 exceeds the two pages, so both fragments stay alive when switching tabs
        // instead of being rebuilt.
        requireView().findViewById<SuperViewPager>(R.id.msgPager).offscreenPageLimit=3
        requireView().findViewById<TabBar>(R.id.tabMessage)
            .setupWithViewPager(
                requireView().findViewById(R.id.msgPager)
            )
        requireView().findViewById<ImageView>(R.id.btnAdd).click {
            XPopup.Builder(context)
                .borderRadius(AdaptScreenUtils.pt2Px(8f))
                .atView(it)
                .asAttachList(arrayOf("我的二维码","扫一扫","添加好友","发起群聊"),
                    intArrayOf(R.mipmap.wodeerweima_icon,R.mipmap.saoyisao_ic,R.mipmap.tianjiahaoyou_icon,R.mipmap.tianjiahaoyou_icon), { position, _ ->
                        // wait for the attach list to finish dismissing before acting
                        postDelay(XPopup.getAnimationDuration()) {
                            // The position follows the order of the labels and icons arrays, so all
                            // three must stay aligned.
                            when(position){
                                0->{
                                    // Encodes the current user's id into the QR popup;
                                    // AppVM.userData must already hold a value and the fragment
                                    // must be attached to a context, or the !! operators throw.
                                    XPopup.Builder(context)
                                        .asCustom(AddFriendQrCodePopup(context!!
                                            ,AppVM.userData.value!!.id.toString())).show()
                                }
                                // Request code 1 is the value onActivityResult checks to recognise
                                // this scan, so the two must change together.
                                1->QrCodeUtil.start(this,1)
                                2->startActivity(Intent(activity,SearchUserActivity::class.java))
                                3->startActivity(Intent(activity,CreateGroupActivity::class.java))
                            }
                        }
                    }, 0, 0, Gravity.LEFT)
                .show()
        }


    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode==1){
            val result = QrCodeUtil.fetchResult(requestCode,data)
            // Empty scans and results without query parameters stop here before any key is read.
            if(result.isNullOrEmpty())return
            val map = result.parseQueryParams()
            if(map.isNullOrEmpty())return
            // Only an action of addFriend with a uid sends a request: a parsed map
            // {action=addFriend, uid=42} calls addFriend("42", ""), while a missing uid returns
            // before anything is logged.
            if(map["action"]=="addFriend"){
                val uid  = map["uid"]?:return
                friendVM.addFriend(uid,"")
            }
            // Also reached for any other action, so unrecognised codes are still written to the
            // log.
            LogUtils.e(result)
        }
    }
    override fun initData() {
    }
}
