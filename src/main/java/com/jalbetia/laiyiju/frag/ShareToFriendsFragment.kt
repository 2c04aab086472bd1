/*
 * Shows the user's IM friends on a lazily loaded pager page, so one can be picked as the target
 * for sharing a moment. initData wires FriendVM first, then observes friendList, and only then
 * requests the list. Each non-empty emission rebinds the RecyclerView and re-hooks the IndexBar.
 * Rows and the index bar are both grouped by getFirstLetter. Tapping a row posts a
 * ShareToTargetInfo on the SelectShareMomentTo event bus.
 */
package com.jalbetia.laiyiju.frag

import androidx.recyclerview.widget.RecyclerView
import com.lxj.androidktx.base.PagerLazyFragment
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.scrollTop
import com.lxj.androidktx.core.toBitmap
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.core.visible
import com.lxj.androidktx.util.PinyinUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.statelayout.StateLayout
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.moment.ShareToTargetInfo
import com.jalbetia.laiyiju.global.EventAction
import com.jalbetia.laiyiju.view.IndexBar
import com.jalbetia.laiyiju.vm.im.FriendVM
import com.tencent.imsdk.v2.V2TIMFriendInfo
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.util.Locale

class ShareToFriendsFragment : PagerLazyFragment() {
    override fun getLayoutId(): Int  = R.layout.fragment_share_to_friends

    override fun initView() {
    }
    /**
     * Runs on every non-empty emission, replacing the listener each time. indexOfFirst gives -1
     * when the list is null or no nickname maps to the tapped letter, and then the list does not
     * scroll.
     */
    fun initBar(){
        requireView().findViewById<IndexBar>(R.id.indexBar)
            ?.setOnIndexChangedListener { letter ->
                val index=friendVM.friendList.value?.indexOfFirst { letter == getFirstLetter(it.userProfile.nickName) }?:-1
                if(index>=0){
                    requireView().findViewById<RecyclerView>(R.id.rvFriends)?.scrollTop(index)
                }
            }
    }
    val friendVM by lazy { getVM<FriendVM>() }
    override fun initData() {
        // The observer is registered before getFriendList is called at the end, so the loaded list
        // reaches it.
        friendVM.init(this)
        friendVM.friendList.observe(this){ list ->
            if(list.isEmpty()) {
                requireView().findViewById<StateLayout>(R.id.slFriend)?.showEmpty()
            }else{
                requireView().findViewById<StateLayout>(R.id.slFriend)?.showContent()
                initBar()
                requireView().findViewById<RecyclerView>(R.id.rvFriends)
                    .vertical()
                    .bindData<V2TIMFriendInfo>(list, R.layout.adapter_friends){holder,t,p->
                        holder.getView<ImageView>(R.id.image).load(t.userProfile.faceUrl, R.mipmap.def_avatar, isCircle = true, isCrossFade = true)
                        holder.getView<TextView>(R.id.nickname).text=t.userProfile.nickName
                        // The check mark is hidden because a tap here selects one friend rather
                        // than toggling a checkbox.
                        holder.getView<View>(R.id.check).gone()

                        val letter = getFirstLetter(t.userProfile.nickName)
                        // show the letter header only on the first item of each letter group
                        holder.getView<TextView>(R.id.letter).text = letter
                        // A header is shown when the letter differs from the previous row's
                        // letter. For "Amy", "Ann", "Bob", the header shows on rows 0 and 2 and is
                        // hidden on row 1. This only groups correctly if the list is already
                        // ordered by letter.
                        if(p == 0){
                            holder.getView<View>(R.id.letter).visible()
                        }else{
                            val last= list[p-1]
                            val lastLetter = getFirstLetter(last.userProfile.nickName)
                            if(letter == lastLetter){
                                holder.getView<View>(R.id.letter).gone()
                            }else{
                                holder.getView<View>(R.id.letter).visible()
                            }
                        }
                        holder.itemView.click {
                            // The avatar bitmap is taken from the row's ImageView at tap time, so
                            // it reflects whatever the image loader has drawn so far.
                            LiveEventBus.get<Any>(EventAction.SelectShareMomentTo).post(ShareToTargetInfo(true,t.userID,holder.getView<View>(R.id.image).toBitmap(),t.userProfile.nickName))
                        }
                    }
            }
        }
        friendVM.getFriendList()
    }
    fun getFirstLetter(text: String?): String {
        // A null nickname is mapped to "" before conversion. A null pinyin result, or a first
        // character that is not a letter (a digit, for example), falls back to "#".
        val letter = PinyinUtils.getPinyinFirstLetter(text?:"")?.uppercase(Locale.getDefault()) ?: "#"
        return if (letter[0].isLetter()) letter else "#"
    }
}
