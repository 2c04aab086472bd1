/*
 * Runs a user search screen. While the input box is empty it shows a tag grid of past keywords;
 * once text is typed it switches to a result list inside a StateLayout. A search, started from the
 * search button or a history tag, first records the keyword through LocalDataVM and then asks
 * UserListVM for matches. Each result row opens a profile, or, for users not yet followed, asks
 * for confirmation and calls FriendApiVM.focus. After a successful follow, the search runs again
 * with the current trimmed input so the row's follow state is redrawn.
 */
package com.jalbetia.laiyiju.act.im

import android.content.Intent
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayoutManager
import com.lxj.androidktx.base.AdaptActivity
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.color
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.toBundle
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.core.visible
import com.lxj.androidktx.widget.EditLayout
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.statelayout.StateLayout
import com.lxj.xpopup.XPopup
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.moment.PersonalCenterActivity
import com.jalbetia.laiyiju.global.Const
import com.jalbetia.laiyiju.pop.ConfirmPopup
import com.jalbetia.laiyiju.vm.FriendApiVM
import com.jalbetia.laiyiju.vm.LocalDataVM
import com.jalbetia.laiyiju.vm.UserListVM

class SearchUserActivity: AdaptActivity() {

    val userListVM by lazy { getVM(UserListVM::class.java) }
    val localDataVM by lazy { getVM(LocalDataVM::class.java) }
    val friendApiVM by lazy { getVM(FriendApiVM::class.java) }

    override fun getLayoutId() = R.layout.activity_search_user

    override fun initView() {

        findViewById<ImageView>(R.id.back).click { finish() }

        val editText = findViewById<EditLayout>(R.id.etLayout).editText
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Clearing the box brings back the history views and also drops the previous
                // results held in UserListVM through clearSearchUsers.
                if (s.isNullOrEmpty()) {
                    findViewById<LinearLayout>(R.id.llHistory).visible()
                    findViewById<RecyclerView>(R.id.rvHistory).visible()
                    findViewById<StateLayout>(R.id.stateLayout).gone()
                    findViewById<TextView>(R.id.tvContact).gone()

                    userListVM.clearSearchUsers()
                } else {
                    // Any non-empty text, even only spaces, switches to the results panel, but no
                    // request is sent until tvSearch or a history tag is tapped.
                    findViewById<LinearLayout>(R.id.llHistory).gone()
                    findViewById<RecyclerView>(R.id.rvHistory).gone()
                    findViewById<TextView>(R.id.tvContact).visible()
                    findViewById<StateLayout>(R.id.stateLayout).visible()
                }
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        //清空
        findViewById<TextView>(R.id.tvClearHistory).click {
            localDataVM.clearSearchUserHistory()
        }
        //搜索
        findViewById<TextView>(R.id.tvSearch).click {
            val editText = findViewById<EditLayout>(R.id.etLayout).editText
            val text = editText.text.toString().trim()

            // Input that trims to nothing, for example three spaces, is neither recorded in
            // history nor searched.
            if (text.isEmpty()) {
                return@click
            }
            // The keyword is saved before searching; the history grid picks up the change through
            // the observer registered in initData.
            localDataVM.saveSearchUserKeyword(text)
            userListVM.searchUsers(text)
        }

        findViewById<RecyclerView>(R.id.rvHistory).layoutManager = FlexboxLayoutManager(this)
        // The adapter is bound to the list object the history LiveData holds right now, and the
        // observer only calls notifyDataSetChanged. Later changes appear only if they land in that
        // same list object.
        findViewById<RecyclerView>(R.id.rvHistory).bindData(
            localDataVM.getSearchUserHistory().value!!,
            R.layout.adapter_circle_tag
        ) { holder, t, _ ->
            holder.getView<TextView>(R.id.tag).text = t
            // setText fires afterTextChanged with non-empty text, which swaps to the results
            // panel. The cursor then moves to the end, and the same save-then-search steps as the
            // button run.
            holder.itemView.click {
                val editText = findViewById<EditLayout>(R.id.etLayout).editText
                editText.setText(t)
                editText.setSelection(t.length)

                localDataVM.saveSearchUserKeyword(t)
                userListVM.searchUsers(t)
            }
        }
    }

    override fun initData() {
        // Each new history value redraws the tag grid from the already bound list.
        localDataVM.getSearchUserHistory().observe(this) {
            val rv = findViewById<RecyclerView>(R.id.rvHistory)
            rv.adapter?.notifyDataSetChanged()
        }

        // Loading starts after the observer is registered, so the loaded history reaches the grid.
        localDataVM.loadSearchUserHistory()

        //关注成功的回调
        loadingPopupView.observeState(
            this,
            friendApiVM.focusResult,
            onSuccess = {
                val editText = findViewById<EditLayout>(R.id.etLayout).editText
                val text = editText.text.toString().trim()

                if (text.isEmpty()) {
                    // If the box was cleared while the follow request ran, no refresh search is
                    // made.
                    return@observeState
                }
                userListVM.searchUsers(text)
            },
            autoShowLoading = true
        )


        // Every successful search rebinds rv with the current searchResult value, so the adapter
        // is rebuilt for each result set rather than notified.
        findViewById<StateLayout>(R.id.stateLayout).observeState(
            this,
            userListVM.searchResult,
            onSuccess = {
                findViewById<RecyclerView>(R.id.rv).vertical().divider(Const.ListDivider)
                    .bindData(
                        userListVM.searchResult.value!!,
                        R.layout.adapter_search_friend
                    ) { holder, t, _ ->
                        holder.itemView.click {
                            // The profile screen receives the user's id as a string under the
                            // "uid" extra.
                            val intent = Intent(this, PersonalCenterActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            val bundle = arrayOf(
                                Pair("uid", t.id.toString())
                            ).toBundle()!!
                            intent.putExtras(bundle)
                            startActivity(intent)

                        }

                        holder.getView<ImageView>(R.id.headerImg)
                            .load(t.sPhoto, isCircle = true)
                        holder.getView<TextView>(R.id.name).text = t.getDisplayName()
                        holder.getView<ImageView>(R.id.member).setImageResource(t.getMemberIcon())

                        val focus = holder.getView<ShapeTextView>(R.id.focus)
                        // currUserFocus picks the button state, and 0 is the only state that does
                        // anything on tap. The empty click handlers for 1 and 2 replace any
                        // listener that a recycled row view still holds from an earlier 0 row.
                        when (t.currUserFocus) {
                            0 -> {
                                focus.text = "关注Ta"
                                focus.mSolid = focus.color(R.color.yellow)
                                focus.setTextColor(focus.color(R.color.first_text))
                                focus.click {
                                    // focus is called only when OK is pressed in the confirm
                                    // popup, and t.id must be non-null by then.
                                    XPopup.Builder(this)
                                        .asCustom(
                                            ConfirmPopup(
                                                this,
                                                "互关后即成为好友，解锁\n聊天功能",
                                                onOkClick = { friendApiVM.focus(t.id!!) }
                                            )
                                        )
                                        .show()
                                }
                            }

                            1 -> {
                                focus.text = "已关注"
                                focus.mSolid = Color.parseColor("#F2F4F6")
                                focus.setTextColor(focus.color(R.color.third_text))
                                focus.click {

                                }
                            }

                            2 -> {
                                focus.text = "互相关注"
                                focus.mSolid = Color.parseColor("#F2F4F6")
                                focus.setTextColor(focus.color(R.color.third_text))
                                focus.click {
                                }
                            }
                        }

                    }
            }
        )
    }

    /**
     * Created on first use. Because observeState is given autoShowLoading = true, it shows while a
     * follow request is pending, and touching outside cannot dismiss it.
     */
    val loadingPopupView by lazy {
        XPopup.Builder(this)
            .dismissOnTouchOutside(false)
            .asLoading("正在关注")
    }
}
