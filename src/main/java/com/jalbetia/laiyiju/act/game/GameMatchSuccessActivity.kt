/*
 * Shows a match result screen with two horizontal lists, each binding four items to the same item
 * layout.
 */
package com.jalbetia.laiyiju.act.game

import androidx.recyclerview.widget.RecyclerView
import com.lxj.androidktx.base.AdaptActivity
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.horizontal
import com.jalbetia.laiyiju.R

class GameMatchSuccessActivity: AdaptActivity() {
    override fun getLayoutId(): Int = R.layout.activity_game_match_success

    /**
     * Screen adaptation scales this layout against a design height of 812.
     */
    override fun getDesignHeight(): Int = 812

    override fun initView() {
        // The bind block is empty, so each item shows its layout unchanged.
        findViewById<RecyclerView>(R.id.rvLeft).horizontal().bindData(listOf(1,1,1,1), R.layout.adapter_game_match_success) { holder, data, position ->

        }
        findViewById<RecyclerView>(R.id.rvRight).horizontal().bindData(listOf(1,1,1,1), R.layout.adapter_game_match_success) { holder, data, position ->

        }
    }

    override fun initData() {

    }
}
