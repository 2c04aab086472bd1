/*
 * Shows a centered popup where the user ticks any number of game modes from the list in SystemVM,
 * tracking choices by each mode's id as a string. onCreate links a StateLayout to
 * SystemVM.modeList and requests the list, and initView runs only once that state reports success.
 * Grid rows toggle membership in selectModes, and All or None replace it outright. The caller's
 * list is changed in place and handed back through onConfirm.
 */
package com.jalbetia.laiyiju.pop

import android.annotation.SuppressLint
import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.statelayout.StateLayout
import com.lxj.xpopup.core.CenterPopupView
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.vm.SystemVM

@SuppressLint("ViewConstructor")
class FilterGameModePopup(context: Context, var selectModes: ArrayList<String> = arrayListOf(),
                           var onConfirm: (ArrayList<String>) -> Unit
) : CenterPopupView(context) {
    override fun getImplLayoutId(): Int = R.layout.popup_filter_game_mode

    override fun onCreate() {
        super.onCreate()
        // Retry reloads the mode list
        findViewById<StateLayout>(R.id.slList).config {
            SystemVM.getGameModeList()
        }
        // The context must be a FragmentActivity or this cast throws.
        findViewById<StateLayout>(R.id.slList).observeState(context as FragmentActivity, SystemVM.modeList, onSuccess = { initView() })
       // The request is sent after the observer is attached so its result reaches initView.
       SystemVM.getGameModeList()
    }

    override fun getMaxWidth():Int = 0

    fun initView(){
        findViewById<RecyclerView>(R.id.rvModes)
            .vertical(2)
            .bindData(SystemVM.modeList.value!!, R.layout.adapter_filter_game_mode){holder, t, position ->
                holder.getView<ImageView>(R.id.icon).setImageResource(if (selectModes.contains(t.id.toString())) R.mipmap.quanxian_xuanzhong_icon
                else R.mipmap.quanxian_weixuanzhong_icon)
                holder.getView<TextView>(R.id.text).text = t.sName
                holder.itemView.click {
                    if (selectModes.contains(t.id.toString())){
                        selectModes.remove(t.id.toString())
                    }else{
                        selectModes.add(t.id.toString())
                    }
                    // Rebinds the whole grid so every icon matches the toggled membership.
                    findViewById<RecyclerView>(R.id.rvModes)?.adapter?.notifyDataSetChanged()
                }
            }
        findViewById<ShapeTextView>(R.id.tvAll).click {
            // Clearing first keeps ids from appearing twice after addAll.
            selectModes.clear()
            selectModes.addAll(SystemVM.modeList.value!!.map { it.id.toString() })
            findViewById<RecyclerView>(R.id.rvModes)?.adapter?.notifyDataSetChanged()
        }
        findViewById<ShapeTextView>(R.id.tvNone).click {
            selectModes.clear()
            findViewById<RecyclerView>(R.id.rvModes)?.adapter?.notifyDataSetChanged()
        }
        findViewById<ShapeTextView>(R.id.tvOk).click {
            // onConfirm runs only after the dismiss finishes.
            dismissWith {
                onConfirm(selectModes)
            }
        }
    }
}
