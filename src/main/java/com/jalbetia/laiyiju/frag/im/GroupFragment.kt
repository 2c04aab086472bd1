/*
 * Lists the user's IM groups with a search box, and works either as a chat launcher or as a
 * share-target picker. The search watcher sets the empty-state text and asks GroupVM to filter.
 * GroupVM's groupList LiveData then drives the list: each emission either shows the empty layout
 * or rebinds the RecyclerView. Reload events from the event bus refetch the list, while avatar
 * updates only redraw the existing rows. A row tap reads shareMode, which initView sets from the
 * arguments.
 */
package com.jalbetia.laiyiju.frag.im

import android.annotation.SuppressLint
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import androidx.lifecycle.Observer
import com.jaeger.ninegridimageview.NineGridImageView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.base.PagerLazyFragment
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.setup
import com.lxj.androidktx.core.toBitmap
import com.lxj.androidktx.core.toBundle
import com.lxj.androidktx.core.vertical
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.im.ChatActivity
import com.jalbetia.laiyiju.act.moment.ShareToTargetInfo
import com.jalbetia.laiyiju.global.Const
import com.jalbetia.laiyiju.global.EventAction
import com.jalbetia.laiyiju.vm.im.GroupAvatarVM
import com.jalbetia.laiyiju.vm.im.GroupVM
import com.jalbetia.laiyiju.vm.im.ImEvent
import com.tencent.imsdk.v2.V2TIMGroupInfo
import kotlinx.android.synthetic.main.fragment_group.*

class GroupFragment: PagerLazyFragment() {

    val groupVM: GroupVM by lazy { getVM(GroupVM::class.java) }

    // Checked inside each row's click handler at tap time, so it must be set in initView before
    // any row can be clicked.
    var shareMode=  false

    override fun getLayoutId()= R.layout.fragment_group

    override fun initView() {
        // A missing bundle or key gives false, so the fragment opens chats by default.
        shareMode = arguments?.getBoolean("shareMode")?: false

        stateLayout.showLoading()

        stateLayout?.config(emptyLayoutId = R.layout.layout_empty)

        editLayout.editText.apply {
            addTextChangedListener (@SuppressLint("SetTextI18n")
            object :TextWatcher{
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                // The empty-state label is set before filtering, so whichever list groupList emits
                // next shows the right message. For example, typing "ab" sets the no-match text,
                // and deleting both characters gives "" and restores the no-groups text.
                override fun afterTextChanged(s: Editable?) {
                    val keyword = s?.toString().orEmpty()

                    if (keyword.isEmpty()){
                        stateLayout?.findViewById<TextView>(R.id.text)?.text = "暂无群组"
                    }else{
                        stateLayout?.findViewById<TextView>(R.id.text)?.text = "未搜索到群组"
                    }
                    groupVM.filterGroupByName(keyword)
                }

            })
        }
    }

    override fun initData() {
        // Any post to ReloadGroupList, whatever its payload, refetches the whole list.
        LiveEventBus.get<Any>(ImEvent.ReloadGroupList).observe(this, Observer<Any> {
            groupVM.getGroupList()
        })

        // the nine-grid avatars arrive after the list
        GroupAvatarVM.groupMemberAvatars.observe(this, Observer { rv.adapter?.notifyDataSetChanged() })
        groupVM.init(this)
        groupVM.groupList.observe(this, object :Observer<ArrayList<V2TIMGroupInfo>>{
            override fun onChanged(groups: ArrayList<V2TIMGroupInfo>) {
                // The empty view is layout_empty from the config call above, whose label the
                // search watcher has already set.
                if (groups.isEmpty()) stateLayout.showEmpty() else{
                    stateLayout.showContent()
                    // Each emission sets the layout manager, divider and adapter again with the
                    // new list, rather than updating the old adapter.
                    rv.vertical().divider(Const.ListDivider)
                        .bindData(groups,  R.layout.adapter_group){h,t,p->
                            val groupMemberAvatars = GroupAvatarVM.groupMemberAvatars.value!!.get(t.groupID)?: ArrayList<String>()
                            h.getView<NineGridImageView<String>>(R.id.nineGrid).setup(
                                groupMemberAvatars,
                                defResId = R.mipmap.def_avatar)

                            h.getView<TextView>(R.id.name).text = t.groupName
                            // Shows the member count with a "人" suffix, for example 12 becomes
                            // "12人".
                            h.getView<TextView>(R.id.count).text = t.memberCount.toString()+"人"


                            h.itemView.click {
                                if (shareMode){
                                    // In share mode, the row's nine-grid view is turned into a
                                    // bitmap and posted with the group ID and name; no chat is
                                    // opened.
                                    LiveEventBus.get<ShareToTargetInfo>(EventAction.SelectShareMomentTo).post(
                                        ShareToTargetInfo(
                                            false,
                                            t.groupID,
                                            h.getView<NineGridImageView<*>>(R.id.nineGrid).toBitmap(),
                                            t.groupName))
                                }else{
                                    startActivity(Intent(activity, ChatActivity::class.java).apply {
                                        // Passes the group ID as targetId with isC2C false, the
                                        // same keys that ImDiamondFragment reads from its
                                        // arguments.
                                        putExtras(arrayOf("targetId" to t.groupID,
                                            "isC2C" to false).toBundle()!!)
                                    })
                                }
                            }
                        }
                }
            }
        })

    }
}
