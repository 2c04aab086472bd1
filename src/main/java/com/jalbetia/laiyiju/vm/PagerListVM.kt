/*
 * Base class for paged lists. A subclass implements load() to fetch page `page` and passes the
 * result to processData. processData merges the result into listData on the UI thread and updates
 * hasMore. bindRecyclerView links listData changes to adapter updates and the StateLayout, and
 * links listData's state to ending SmartRefreshLayout's refresh and load-more animations.
 * refresh() resets to page 1, and loadMore() advances the page only while hasMore holds.
 */
package com.jalbetia.laiyiju.vm

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ThreadUtils
import com.lxj.androidktx.livedata.StateLiveData
import com.lxj.statelayout.StateLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

abstract class PagerListVM<T> : ViewModel(), OnRefreshLoadMoreListener {
  var total = 0
  var page = 1
  var hasMore = true
  var pageSize = 20
  /**
   * Starts as an empty list (see init) so processData can clear and append without creating one.
   */
  var listData = StateLiveData<ArrayList<T>>()

  init {
    listData.value = arrayListOf()
  }

  open fun bindRecyclerView(
    owner: LifecycleOwner,
    rv: RecyclerView?,
    smartRefresh: SmartRefreshLayout?,
    stateLayout: StateLayout? = null,
    hasRefreshAnimation: Boolean = true,
    emptyText: String = "暂无数据",
    onDataUpdate: (() -> Unit)? = null
  ) {
    listData.observe(owner, Observer {
      onDataUpdate?.invoke()
      stateLayout?.apply {
        config(emptyText = emptyText)
        // A null value also counts as empty, because `!= false` is true for null.
        if (listData.value?.isEmpty() != false) {
          showEmpty()
        } else {
          showContent()
          rv?.adapter?.notifyDataSetChanged()
        }
      } ?: run {
        rv?.adapter?.notifyDataSetChanged()
      }
    })
    listData.state.observe(owner, Observer {
      smartRefresh?.apply {
        finishRefresh()
        finishLoadMore()
        setNoMoreData(!hasMore)
      }
    })
    smartRefresh?.setOnRefreshLoadMoreListener(this)
    if (hasRefreshAnimation)
      // autoRefresh fires onRefresh, which calls refresh(). Without the animation, refresh() loads
      // straight away.
      smartRefresh?.post { smartRefresh.autoRefresh() }
    else
      refresh()
  }

  open fun refresh() {
    page = 1
    listData.postLoading()
    load()
  }

  open fun loadMore() {
    if (hasMore) {
      page++
      listData.postLoading()
      load()
    }
  }

  open fun processData(wrapper: ListWrapper<T>?, nullIsEmpty: Boolean = false) = ThreadUtils.runOnUiThread {
    // The list is the one the adapter shows, so it changes on the main thread.
    if (wrapper != null) {
      total = wrapper.total
      // Page 1 replaces the contents: after three pages of 20, a refresh clears those 60 items
      // before adding the new page.
      if (page == 1) {
        listData.value?.clear()
      }
      val list = listData.value
      if (wrapper.list.isNullOrEmpty()) {
        // Any empty page ends paging, even when total is larger.
        hasMore = false
        listData.postEmpty(list)
      } else {
        hasMore = true
        list?.addAll(wrapper.list)
        listData.postValueAndSuccess(list!!)
      }
    } else {
      // A null wrapper is an error unless the caller treats it as no data. A page that failed to
      // load is asked for again by the next load-more.
      if (nullIsEmpty)
        listData.postEmpty(null)
      else {
        if (page > 1) page--
        listData.postError()
      }
    }
  }

  override fun onRefresh(refreshLayout: RefreshLayout) {
    refresh()
  }

  override fun onLoadMore(refreshLayout: RefreshLayout) {
    loadMore()
  }

  abstract fun load()

}
