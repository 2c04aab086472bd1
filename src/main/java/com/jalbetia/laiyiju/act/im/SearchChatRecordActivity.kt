/*
 * Searches one conversation's text messages for a keyword and lists the matches, with the first
 * hit highlighted. initData calls msgVM.init with the intent's target, and the search button is
 * enabled only once messageList reaches its success state. A tap submits the trimmed query to
 * msgVM, and the searchResult observer switches between the empty view and the list. Tapping a row
 * posts the message's overall position and the keyword on the ScrollToMessage event, then closes
 * the screen.
 */
package com.jalbetia.laiyiju.act.im

import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.base.AdaptActivity
import com.lxj.androidktx.core.appendColorSpan
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.color
import com.lxj.androidktx.core.disable
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.enable
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.widget.EditLayout
import com.lxj.statelayout.StateLayout
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.global.Const
import com.jalbetia.laiyiju.vm.im.ImEvent
import com.jalbetia.laiyiju.vm.im.MsgVM

class SearchChatRecordActivity : AdaptActivity() {
    val msgVM by lazy { getVM(MsgVM::class.java) }
    val targetId by lazy { intent.getStringExtra("targetId") }
    val isC2C by lazy { intent.getBooleanExtra("isC2C", false) }
    /**
     * Last submitted query; rows bound later highlight whatever it holds at that time.
     */
    var keyword = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_search_chat_record
    }

    override fun initView() {
        findViewById<ImageView>(R.id.ivBack).click { finish() }
        val tvSearch = findViewById<TextView>(R.id.tvSearch)
        // Stays disabled until initData sees messageList succeed.
        tvSearch.disable()
        val rv = findViewById<RecyclerView>(R.id.rv)
        // The adapter shares the list held in searchResult.value, so the observer only calls
        // notifyDataSetChanged; the !! needs searchResult to hold a value before initView runs.
        rv.vertical().divider(Const.ListDivider).bindData(
            msgVM.searchResult.value!!, R.layout.adapter_search_msg
        ) { holder, t, position ->
            val ivAvatar = holder.getView<ImageView>(R.id.ivAvatar)
            ivAvatar.load(t.timMessage.faceUrl, R.mipmap.def_avatar, isCircle = true)
            holder.getView<TextView>(R.id.tvUserName).text = t.timMessage.nickName
            val textElem = t.timMessage.textElem
            val originStr = textElem.text
            val index = originStr.indexOf(keyword)
            // show at most 5 characters before the match
            var prefix = ""
            // Index 8 gives "..." plus characters 3 to 7; index 5 takes the else branch and shows
            // characters 0 to 4 with no ellipsis; index -1 leaves prefix empty.
            if(index > 5){
                prefix = "..." + originStr.substring(index - 5, index)
            }else if(index >= 0) {
                prefix = originStr.substring(0, index)
            }
            // Only the first occurrence is highlighted; later ones stay in the plain suffix. Text
            // without the keyword shows plain.
            val suffix = if (index < 0) originStr else originStr.substring(index + keyword.length)
            holder.getView<TextView>(R.id.text).run {
                text = prefix
                appendColorSpan(if (index < 0) "" else keyword, color(R.color.colorPrimary))
                append(suffix)
            }
            holder.itemView.click {
                // The position comes from getMessagePositionInAll, so it indexes the full message
                // list, not this result list.
                LiveEventBus.get<Any>(ImEvent.ScrollToMessage)
                    .post(
                        ScrollInfo(
                            msgVM.getMessagePositionInAll(t.msgId),
                            keyword
                        )
                    )
                finish()
            }
        }

        val elSearch = findViewById<EditLayout>(R.id.elSearch)
        elSearch.editText.doAfterTextChanged {
            // Clearing the field clears results, but typing alone never searches; only the
            // tvSearch tap does.
            if(it.isNullOrEmpty()){
                msgVM.clearSearchResult()
            }
        }
        findViewById<StateLayout>(R.id.stateLayout).findViewById<TextView>(R.id.text)
            .text = "没有找到记录"

    }

    override fun initData() {
        findViewById<StateLayout>(R.id.stateLayout).observeState(this, msgVM.messageList, onSuccess = {
            val tvSearch = findViewById<TextView>(R.id.tvSearch)
            tvSearch.enable()
            tvSearch.click {
                keyword = findViewById<EditLayout>(R.id.elSearch).editText.text.toString().trim()
                // Queries that are blank after trimming are ignored.
                if(keyword.isNotEmpty())
                msgVM.searchInAllMessage(keyword)
            }
        })
        msgVM.searchResult.observe(this, Observer {
            if(it.isEmpty()){
                findViewById<StateLayout>(R.id.stateLayout).showEmpty()
            }else{
                findViewById<StateLayout>(R.id.stateLayout).showContent()
                findViewById<RecyclerView>(R.id.rv).adapter?.notifyDataSetChanged()
            }
        })
        // Runs after both observers are registered, so the first state change from init is
        // observed.
        msgVM.init(this, targetId, isC2C)
    }
}
