/*
 * Shows the strings in list as rows of an attached popup; tapping a row passes that row's index to
 * onSelect and then closes the popup.
 */
package com.jalbetia.laiyiju.pop

import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.vertical
import com.lxj.easyadapter.ViewHolder
import com.lxj.xpopup.core.AttachPopupView
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.global.Const

class CustomAttachPopup(context: Context, var list:ArrayList<String>, var onSelect: (Int) -> Unit) : AttachPopupView(context) {

    override fun getImplLayoutId(): Int {
        return R.layout.popup_custom_attach
    }
    override fun onCreate() {
        super.onCreate()
        // The list is bound once, in onCreate, so it should hold its items before the popup is
        // shown. Each row layout's root view is cast to TextView.
        findViewById<RecyclerView>(R.id.rv).vertical().divider (Const.ListDivider) .bindData(list, R.layout.adapter_popup_list){
            holder: ViewHolder, t: String, position: Int ->
            (holder.itemView as TextView).apply {
                text = t
                click {
                    // The callback runs before dismiss, while the popup is still open.
                    onSelect(position)
                    dismiss()
                }
            }
        }
    }
}
