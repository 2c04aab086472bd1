/*
 * Bottom sheet that lists strings as tappable rows under an optional title, with a cancel row.
 * Tapping a row reports its index through onSelect and then closes the sheet.
 */
package com.jalbetia.laiyiju.pop

import android.content.Context
import android.graphics.Color
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.easyadapter.ViewHolder
import com.lxj.xpopup.core.BottomPopupView
import com.jalbetia.laiyiju.R

class BottomPopup : BottomPopupView {

    override fun getImplLayoutId(): Int {
        return R.layout.popup_bottom
    }

    /**
     * The fields are filled here before XPopup calls onCreate, which is the only place they are
     * read.
     */
    constructor(context: Context,
                title: String = "",
                list: List<String>,
                onSelect: (position: Int) -> Unit
    ) : super(context) {
        this.title = title
        this.onSelect = onSelect
        this.list = list
    }

    var title = ""
    var list: List<String> = emptyList()
    var onSelect: (position: Int) -> Unit = {}

    override fun onCreate() {
        super.onCreate()
        // An empty title hides the title view instead of showing a blank row.
        if (title.isNullOrEmpty()) {
            findViewById<ShapeTextView>(R.id.tvTitle).gone()
        } else {
            findViewById<ShapeTextView>(R.id.tvTitle).apply {
                text = title
            }
        }
        findViewById<TextView>(R.id.tvCancel).click { dismiss() }
        findViewById<RecyclerView>(R.id.rvList).apply {
            vertical().divider(Color.parseColor("#F8F6F2"))
                .bindData(list, R.layout.adapter_bottom_popup) { helper: ViewHolder, t: String, position: Int ->
                    (helper.itemView as TextView).apply {
                        this.text = t
                        click {
                            // position is the row's index in list; for list ["A","B"], tapping "B"
                            // calls onSelect(1) before dismissing.
                            onSelect(position)
                            dismiss()
                        }
                    }
                }
        }
    }
}
