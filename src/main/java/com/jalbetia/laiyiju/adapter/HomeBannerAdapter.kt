/*
 * Banner adapter for the home page: each BannerData becomes an image loaded from its sUrls, with a
 * placeholder and a cross-fade. Tapping a banner opens its sH5 address in WebActivity and reports
 * the banner id through the supplied GameVM, so a click is recorded each time a banner page is
 * opened.
 */
package com.jalbetia.laiyiju.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.lxj.androidktx.base.WebActivity
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.load
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.vm.BannerData
import com.jalbetia.laiyiju.vm.GameVM
import com.youth.banner.adapter.BannerAdapter

class HomeBannerAdapter(data: MutableList<BannerData>, var gameVM: GameVM
) : BannerAdapter<BannerData, HomeBannerAdapter.BannerViewHolder>(data) {

    inner class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imageView = itemView.findViewById<ImageView>(R.id.image)
    }

    //创建ViewHolder
    override fun onCreateHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        return BannerViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.adapter_home_banner,
                parent, false)
        )
    }

    //绑定数据
    override fun onBindView(holder: BannerViewHolder, t: BannerData, position: Int, size: Int) {
        holder.imageView.load(t.sUrls,R.mipmap.banner_moren, isCrossFade = true)
        //点击
        holder.itemView.click {
            WebActivity.start(url = t.sH5)
            gameVM.uploadBannerClick(t.id)
        }
    }
}
