/*
 * Banner adapter that shows each item of an untyped list as an image inside a CardView, with a
 * placeholder while it loads. The constructor flags let callers drop the item margins and set the
 * card corner radius, and both are applied on every bind.
 */
package com.jalbetia.laiyiju.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.margin
import com.jalbetia.laiyiju.R
import com.youth.banner.adapter.BannerAdapter

class CommonBannerAdapter(data: List<Any>, var noMargin:Boolean = false, var radius:Float = 0f
) : BannerAdapter<Any, CommonBannerAdapter.BannerViewHolder>(data) {

    inner class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imageView = itemView.findViewById<ImageView>(R.id.image)
    }

    //创建ViewHolder
    override fun onCreateHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        return BannerViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.adapter_home_banner,
                parent, false
            )
        )
    }

    //绑定数据
    override fun onBindView(holder: BannerViewHolder, t: Any, position: Int, size: Int) {
        // Margins are cleared only when noMargin is set. Otherwise the layout's own margins stay.
        if(noMargin){
            holder.itemView.margin(0, 0, 0, 0)
        }
        holder.imageView.load(t, R.mipmap.banner_moren)
        // The cast assumes the root view inflated from adapter_home_banner is a CardView.
        var cardView = holder.itemView as CardView
        cardView.radius = radius
    }
}
