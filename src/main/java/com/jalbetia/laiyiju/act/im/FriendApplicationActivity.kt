/*
 * Shows the incoming friend applications held by ImVM and lets the user accept or refuse each one.
 * The screen observes ImVM.friendApplicationInfo, keeps only incoming applications, and switches
 * the state layout between empty and content. Accept and refuse go through FriendVM. One loading
 * popup follows each result, and on success the application list is fetched again so this observer
 * rebuilds the rows. An accept also reports the new friend's user ID to the backend through
 * FriendApiVM.
 */
package com.jalbetia.laiyiju.act.im

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.postDelay
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.core.visible
import com.lxj.statelayout.StateLayout
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.BaseTitleActivity
import com.jalbetia.laiyiju.vm.FriendApiVM
import com.jalbetia.laiyiju.vm.im.FriendVM
import com.jalbetia.laiyiju.vm.im.ImVM
import com.tencent.imsdk.v2.V2TIMFriendApplication
import com.tencent.imsdk.v2.V2TIMFriendApplicationResult

class FriendApplicationActivity : BaseTitleActivity() {

    /**
     * A single popup is shared by all three result observers; each click sets its title before the
     * request. Tapping outside cannot dismiss it while a request runs.
     */
    val loadingPopupView by lazy {
        XPopup.Builder(this)
            .dismissOnTouchOutside(false)
            .asLoading()
    }

    override fun initView() {
        super.initView()
        setupTitleBar("好友申请列表")
        // The empty-state text is set before any data arrives, so showEmpty later shows it.
        findViewById<StateLayout>(R.id.stateLayout).findViewById<TextView>(R.id.text).text = "暂无好友申请"
        // Loading stays visible until the first emission of the observer below switches to empty
        // or content.
        findViewById<StateLayout>(R.id.stateLayout).showLoading()
    }

    val friendVM by lazy {
        getVM(FriendVM::class.java)
    }
    val friendApiVM by lazy {
        getVM(FriendApiVM::class.java)
    }

    override fun initData() {
        // Observers and the read marking are registered only after a 200 ms delay, so nothing here
        // reacts before then.
        postDelay(200) {
            ImVM.friendApplicationInfo.observe(this@FriendApplicationActivity, Observer<V2TIMFriendApplicationResult> {
                LogUtils.json(it)

                // Only incoming applications are listed, so the empty check runs on them.
                val incoming = it.friendApplicationList?.filter { it.type == V2TIMFriendApplication.V2TIM_FRIEND_APPLICATION_COME_IN }
                // A null application list and a list with no incoming entries both lead to the
                // empty state.
                if (incoming.isNullOrEmpty()) {
                    findViewById<StateLayout>(R.id.stateLayout).showEmpty()
                } else {
                    findViewById<StateLayout>(R.id.stateLayout).showContent()

                    // Each emission rebinds the whole list, so rows for handled applications
                    // disappear after the refresh.
                    findViewById<RecyclerView>(R.id.rv).vertical()
                        .bindData(
                            incoming,
                            R.layout.adapter_friend_application
                        ) { h, f, pos ->
                            h.getView<ImageView>(R.id.head).load(f.faceUrl, R.mipmap.def_avatar, isCircle = true, isCrossFade = true)
                            h.getView<TextView>(R.id.name).text = f.nickname
                            h.getView<TextView>(R.id.remark).text = f.addWording


                            if (f.type == V2TIMFriendApplication.V2TIM_FRIEND_APPLICATION_COME_IN) {
                                h.getView<View>(R.id.refuse).visible()
                                h.getView<TextView>(R.id.agree).text = "同意"
                                //拒绝别人
                                h.getView<View>(R.id.refuse).click {
                                    // The title is set first because observeState with
                                    // autoShowLoading shows the popup once the request reports
                                    // loading.
                                    loadingPopupView.setTitle("正在拒绝")
                                    friendVM.refuseFriend(f)
                                }
                                //同意
                                h.getView<View>(R.id.agree).click {
                                    loadingPopupView.setTitle("正在添加")
                                    friendVM.acceptFriend(f)
                                }
                            } else {
                                h.getView<TextView>(R.id.agree).text =
                                    "已添加" + f.type
                                h.getView<View>(R.id.refuse).gone()
                                //同意
                                h.getView<View>(R.id.agree).click {

                                }

                            }

                        }
                }
            }, true)

            // On success the list is fetched again, and the accepted user's ID is read from the
            // result value. The !! assumes the result holds the friend on success.
            loadingPopupView.observeState(
                this,
                friendVM.acceptFriendResult,
                onSuccess = {
                    ImVM.getFriendApplicationInfo()
                    //告诉后台一声
                    friendApiVM.addFriend(friendVM.acceptFriendResult.value!!.userID)
                },
                autoShowLoading = true)

            // A successful refusal refreshes the applications so the refused entry drops out of
            // the list.
            loadingPopupView.observeState(
                this,
                friendVM.refuseFriendResult,
                onSuccess = {
                    ImVM.getFriendApplicationInfo()
                },
                autoShowLoading = true)

            loadingPopupView.observeState(
                this,
                friendVM.deleteFriendApplicationResult,
                onSuccess = {
                    ImVM.getFriendApplicationInfo()
                },
                autoShowLoading = true)
            // Applications are marked read only after all observers are registered.
            friendVM.setFriendApplicationRead()
        }
    }

    /**
     * This layout provides the stateLayout and rv views looked up above.
     */
    override fun getBodyLayout(): Int {
        return R.layout.list
    }
}
