/*
 * Feeds a banner in which each page is one list of PrivilegeDto. Each page is inflated as a
 * RecyclerView and filled with one row per privilege, showing its icon, name and description.
 */
package com.jalbetia.laiyiju.act.my

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.vertical
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.vm.PrivilegeDto
import com.youth.banner.adapter.BannerAdapter

class MemberBannerAdapter(data: List<List<PrivilegeDto>>) : BannerAdapter<List<PrivilegeDto>, MemberBannerAdapter.BannerViewHolder>(data) {
    override fun onBindView(holder: BannerViewHolder, data: List<PrivilegeDto>, position: Int, size: Int) {
        (holder.itemView as RecyclerView).apply {
            // The layout is set again on every bind, because a holder may be reused for another
            // page.
            vertical(3)
            bindData(data, R.layout.adapter_adapter_member_privilege) { itemHolder, item, itemPosition ->
                itemHolder.getView<ImageView>(R.id.icon).load(item.surl, isCircle = true, isCrossFade = true)
                // If sname or sdesc is null, toString() shows the text "null" instead of leaving
                // the view empty.
                itemHolder.getView<TextView>(R.id.text).text = item.sname.toString()
                itemHolder.getView<TextView>(R.id.text2).text = item.sdesc.toString()
            }
        }
    }

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        return BannerViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.adapter_member_privilege_banner, parent, false))
    }

    inner class BannerViewHolder(view: View): RecyclerView.ViewHolder(view)
}
