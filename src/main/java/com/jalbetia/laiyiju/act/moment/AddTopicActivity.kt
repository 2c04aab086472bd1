/*
 * Lets the user pick moment topics from a hot-topic list or from search results and hands the
 * picked list back through LiveEventBus. Both lists add to the shared selectTopics list, which
 * rvTopics shows as removable chips. Removing a chip clears the matching hot topic's selected
 * flag, so that hot topic can be picked again. Typing text hides the hot section and shows
 * rvSearch. Clearing the text reverses this and empties the search results.
 */
package com.jalbetia.laiyiju.act.moment

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ToastUtils
import com.google.android.flexbox.FlexboxLayoutManager
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.core.*
import com.lxj.androidktx.widget.EditLayout
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.statelayout.StateLayout
import com.lxj.xpopup.XPopup
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.BaseTitleActivity
import com.jalbetia.laiyiju.global.EventAction
import com.jalbetia.laiyiju.vm.SnsTopic
import com.jalbetia.laiyiju.vm.TopicVM

class AddTopicActivity : BaseTitleActivity() {

    val topicVM by lazy { getVM(TopicVM::class.java) }
    val loadingPopupView by lazy { XPopup.Builder(this).asLoading("正在创建") }
    /**
     * Single source of the picked topics: filled from the hot and search lists, shrunk by chip
     * deletes, and posted as-is on confirm.
     */
    val selectTopics = arrayListOf<SnsTopic>()

    override fun getBodyLayout(): Int {
        return R.layout.activity_add_topic
    }

    override fun initView() {
        super.initView()
        setupTitleBar("添加话题", rightText = "确定", rightVisible = true)
        val hotStateLayout = findViewById<StateLayout>(R.id.hotStateLayout)
        hotStateLayout.showLoading()
        val etSearch = findViewById<EditLayout>(R.id.editLayout).editText
        // The text only switches between sections; searching runs only from btnSearch.
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s.isNullOrEmpty()) {
                    findViewById<TextView>(R.id.tv).visible()
                    findViewById<RecyclerView>(R.id.rvTopics).visible()
                    findViewById<StateLayout>(R.id.hotStateLayout).visible()

                    // This assumes searchResult already holds a list. Emptying it means the old
                    // results do not reappear when the search section is shown again.
                    topicVM.searchResult.value!!.clear()
                    findViewById<RecyclerView>(R.id.rvSearch).gone()
                } else {
                    findViewById<RecyclerView>(R.id.rvSearch).visible()
                    findViewById<TextView>(R.id.tv).gone()
                    findViewById<RecyclerView>(R.id.rvTopics).gone()
                    findViewById<StateLayout>(R.id.hotStateLayout).gone()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })
        findViewById<ShapeTextView>(R.id.btnSearch).click {
            val content =
                findViewById<EditLayout>(R.id.editLayout).editText.text.toString()
            topicVM.searchTopic(content)
        }
    }

    override fun initData() {
        loadingPopupView.observeState(this, topicVM.createResult, onSuccess = {
            ToastUtils.showShort("创建成功")
            topicVM.searchResult.value?.removeLastOrNull()
            topicVM.searchResult.value?.add(topicVM.createResult.value!!)
            // On a successful create, the last search entry is replaced by the created topic.
            // If there are no search results, the created topic becomes the only entry.
            findViewById<RecyclerView>(R.id.rvSearch).adapter?.notifyDataSetChanged()
        })
        findViewById<RecyclerView>(R.id.rvTopics).apply {
            layoutManager = FlexboxLayoutManager(this@AddTopicActivity)
            // The chip list uses the same item layout as the hot list, but here the del view stays
            // active.
            bindData(selectTopics, R.layout.adapter_pub_moment_topic) { holder, t, position ->
                val tvTopic = holder.getView<TextView>(R.id.topic)
                tvTopic.text = "#${t.name}"
                val del = holder.getView<View>(R.id.del)
                del.click {
                    //更新已选择
                    selectTopics.removeAt(position)
                    this@AddTopicActivity.findViewById<RecyclerView>(R.id.rvTopics)?.adapter?.notifyDataSetChanged()

                    //更新最热话题已选状态
                    topicVM.excitingTopicResult.value!!.forEach {
                        if (it.name == t.name) {
                            it.selected = false
                        }
                    }
                    this@AddTopicActivity.findViewById<RecyclerView>(R.id.rvHotTopics).adapter?.notifyDataSetChanged()
                }
            }
        }
        val stateLayout = findViewById<StateLayout>(R.id.hotStateLayout)
        // The retry action of the state layout reloads the hot topics.
        stateLayout.config {
            topicVM.getExcitingTopic()
        }
        stateLayout.observeState(this, topicVM.excitingTopicResult, onSuccess = {
            findViewById<RecyclerView>(R.id.rvHotTopics).apply {
                layoutManager = FlexboxLayoutManager(this@AddTopicActivity)
                bindData(topicVM.excitingTopicResult.value!!,
                    R.layout.adapter_pub_moment_topic) { holder, t, position ->
                    val tvTopic = holder.getView<TextView>(R.id.topic)
                    tvTopic.text = "#${t.name}"
                    // Once a hot topic is picked, it stays disabled until its chip is deleted.
                    // This stops it from being added twice from the hot list.
                    if (t.selected) {
                        tvTopic.disable()
                        // The empty handler replaces any listener left on a recycled view, so a
                        // disabled item does nothing when tapped.
                        tvTopic.click { }
                    } else {
                        tvTopic.enable()
                        tvTopic.click {
                            topicVM.excitingTopicResult.value!![position].selected = true
                            this@AddTopicActivity.findViewById<RecyclerView>(R.id.rvHotTopics).adapter?.notifyDataSetChanged()
                            selectTopics.add(t)
                            this@AddTopicActivity.findViewById<RecyclerView>(R.id.rvTopics)?.adapter?.notifyDataSetChanged()
                        }
                    }
                    // Passing 0 clears the delete icon, because the hot list shares its layout
                    // with the chips.
                    holder.getView<ImageView>(R.id.del).setImageResource(0)
                }
            }
        })
        val slSearch = findViewById<StateLayout>(R.id.slSearch)
        slSearch.observeState(this, topicVM.searchResult, onEmpty = {
            ToastUtils.showShort("暂无结果")
        }, onSuccess = {
            findViewById<RecyclerView>(R.id.rvSearch).vertical().bindData(topicVM.searchResult.value!!,
                R.layout.adapter_topic_list) { holder, t, position ->
                val tvTopicName = holder.getView<TextView>(R.id.text)
                tvTopicName.text = t.name
                // Only results with an id show a moment count, with null shown as "0动态", and only
                // those can be picked.
                if (t.id != null) {
                    val tvMomentCnt = holder.getView<TextView>(R.id.tvMomentCnt)
                    tvMomentCnt.text = "${t.momentCnt ?: 0}动态"
                    tvMomentCnt.click { }
                }
                holder.itemView.click {
                    if (t.id != null) {
                        // Duplicate picks from search are skipped by comparing ids.
                        if (selectTopics.none { it.id == t.id }) {
                            selectTopics.add(t)
                            findViewById<RecyclerView>(R.id.rvTopics)?.adapter?.notifyDataSetChanged()
                            // Clearing the text runs afterTextChanged's empty branch. That branch
                            // brings the hot section back and empties searchResult.
                            findViewById<EditLayout>(R.id.editLayout).editText.setText("")
                        }
                    }
                }
            }
        })
        // This makes the first request after all observers are attached, while hotStateLayout is
        // already showing its loading view.
        topicVM.getExcitingTopic()
    }

    override fun onRightClick() {
        super.onRightClick()
        // The activity stays open and sends nothing when no topic is picked.
        if (selectTopics.isEmpty()) {
            ToastUtils.showShort("未选择话题")
            return
        }
        // The live selectTopics list is posted under SelectMomentTopic just before the activity
        // finishes.
        LiveEventBus.get<Any>(EventAction.SelectMomentTopic).post(selectTopics)
        finish()
    }
}
