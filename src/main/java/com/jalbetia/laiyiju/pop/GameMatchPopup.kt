/*
 * Simulates matchmaking in a centered popup: a three-column grid starts with one placeholder seat,
 * and mockPeople, first called from onCreate and then reposted every second on the main-thread
 * handler, adds a seat, advances the seconds counter and updates the label; at six seats it
 * dismisses and then opens the match-success screen.
 */
package com.jalbetia.laiyiju.pop

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.AdaptScreenUtils
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.sizeDrawable
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.easyadapter.ViewHolder
import com.lxj.xpopup.core.CenterPopupView
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.game.GameMatchSuccessActivity

class GameMatchPopup(context: Context) : CenterPopupView(context) {
    override fun getImplLayoutId() = R.layout.popup_game_match

    var time = 0
    var list = arrayListOf(1)
    val mHandler = Handler(Looper.getMainLooper())
    override fun onCreate() {
        super.onCreate()
        findViewById<RecyclerView>(R.id.rvPeoples).vertical(3).bindData(
            list,
            R.layout.adapter_game_match
        ) { holder: ViewHolder, t: Int, position: Int ->
            holder.getView<ImageView>(R.id.img).load(
                "",
                R.mipmap.def_avatar,
                isCircle = true
            )
            holder.getView<ShapeTextView>(R.id.tvIndex).let {
                // Zero-based position, so the first seat reads 0.
                it.text = position.toString()
                it.sizeDrawable(AdaptScreenUtils.pt2Px(12f), right = R.mipmap.nan_icon)
            }
        }
        findViewById<ShapeTextView>(R.id.tvCancel).click {
        }
        mockPeople()
    }

    fun mockPeople() {
        // From size 1, five calls reach 6 with time at 5, so the sixth call, about five seconds
        // after the first, stops the loop.
        if (list.size == 6) {//mock
            dismissWith {
                context.startActivity(Intent(context, GameMatchSuccessActivity::class.java).apply {
                    // Lets the start work when the popup's context is not an Activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
            }
            return
        }
        time++
        list.add(1)
        findViewById<TextView>(R.id.tvTime).text = "匹配中(${time}s)"
        // Inserts only the new last row.
        findViewById<RecyclerView>(R.id.rvPeoples).adapter?.notifyItemInserted(list.size - 1)
        mHandler.postDelayed({
            mockPeople()
        }, 1000)
    }

    override fun getMaxWidth() = 0
}
