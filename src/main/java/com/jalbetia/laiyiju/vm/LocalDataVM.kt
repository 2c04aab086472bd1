/*
 * Keeps a search keyword history in one StateLiveData list and mirrors it to shared preferences
 * under a key prefixed by the current user's id. Loading refills the list from storage, saving
 * moves a keyword to the front, and clearing empties it and removes the key; each posts the same
 * ArrayList instance.
 */
package com.jalbetia.laiyiju.vm

import androidx.lifecycle.ViewModel
import com.lxj.androidktx.core.edit
import com.lxj.androidktx.core.getObject
import com.lxj.androidktx.core.putObject
import com.lxj.androidktx.core.sp
import com.lxj.androidktx.livedata.StateLiveData
import java.util.ArrayList

class LocalDataVM : ViewModel() {
    private val searchUserHistory: StateLiveData<ArrayList<String>> = StateLiveData()

    init {
        // This non-null start value is what lets every method use !! on value.
        searchUserHistory.value = ArrayList<String>()
    }

    fun getSearchUserHistory(): StateLiveData<ArrayList<String>> {
        return searchUserHistory
    }

    fun saveSearchUserKeyword(keyword: String) {
        if (keyword.isEmpty()) {
            return
        }
        val list: ArrayList<String> = searchUserHistory.value!!

        if (list.contains(keyword)) {
            list.remove(keyword)
        }
        // Removing first keeps each keyword once, e.g. [b, a] saving a gives [a, b].
        list.add(0, keyword)

        searchUserHistory.postValueAndSuccess(list)
        // With no user loaded, the key becomes null_search_user_history.
        sp().putObject("${AppVM.userData.value?.id}_search_user_history", list)
    }

    fun loadSearchUserHistory() {
        val stored: ArrayList<String> = sp().getObject<ArrayList<String>>("${AppVM.userData.value?.id}_search_user_history") ?: arrayListOf()
        val list: ArrayList<String> = searchUserHistory.value!!
        list.clear()
        list.addAll(stored)

        searchUserHistory.postValueAndSuccess(list)
    }

    fun clearSearchUserHistory() {
        val list: ArrayList<String> = searchUserHistory.value!!
        list.clear()

        searchUserHistory.postValueAndSuccess(list)

        sp().edit {
            remove("${AppVM.userData.value?.id}_search_user_history")
        }
    }
}
