/*
 * Keeps the current user's pinned conversation ids as a JSON list in shared preferences and tells
 * listeners when that list changes. getTopList parses the stored list again on every call. setTop
 * and cancelTop rewrite the whole list and then post ImEvent.UpdateConversation with an empty
 * payload.
 */
package com.jalbetia.laiyiju.vm.im

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.androidktx.core.putObject
import com.lxj.androidktx.core.sp

object TopConversationVM {

    fun isTop(conversationId:String ): Boolean {
        return getTopList()?.contains(conversationId) ?: false

    }

    private fun getTopList(): ArrayList<String>? {
        var list: ArrayList<String>? = null
        // A missing or empty stored string leaves the result null, which isTop treats as not
        // pinned.
        sp().getString(buildTopKey(), null)?.takeIf { it.isNotEmpty() }?.let { json ->
            list = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()
                .fromJson(json, object : TypeToken<ArrayList<String>>() {}.type)
        }
        return list
    }

    /**
     * The key includes the user id, so each account on the device has its own list.
     */
    private fun buildTopKey(): String {
        return "${ImVM.myId()}_top_conversions"
    }

    fun setTop(conversationId:String) {

        val list=getTopList() ?: arrayListOf()

        list.apply {
            // This check keeps each id in the list only once.
            if (!contains(conversationId)) {
                add(conversationId)
            }
        }


        sp().putObject(buildTopKey(), list)
        LiveEventBus.get<Any>(ImEvent.UpdateConversation).post("")

    }
    

    fun cancelTop(conversationId: String) {

        val list=getTopList() ?: arrayListOf()

        list.apply {

            if (contains(conversationId)) {
                remove(conversationId)
            }

        }

        // The list is written and the event posted even when the id was not pinned.
        sp().putObject(buildTopKey(), list)
        LiveEventBus.get<Any>(ImEvent.UpdateConversation).post("")

    }



}
