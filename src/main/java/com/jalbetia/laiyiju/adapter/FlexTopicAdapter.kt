/*
 * Lists the topics chosen for a new post, showing each name with a leading #.
 */
package com.jalbetia.laiyiju.adapter

import android.widget.ImageView
import android.widget.TextView
import com.lxj.easyadapter.EasyAdapter
import com.lxj.easyadapter.ViewHolder
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.vm.SnsTopic

//发布动态 选择话题后
class FlexTopicAdapter(data: MutableList<SnsTopic>) : EasyAdapter<SnsTopic>(data, R.layout.adapter_pub_moment_topic) {
    override fun bind(holder: ViewHolder, t: SnsTopic, position: Int) {
        holder.getView<TextView>(R.id.tv).apply {
            text = "#${t.name}"
        }

        val del = holder.getView<ImageView>(R.id.del)
        // Resource id 0 clears the image, so this row never shows a delete icon.
        del.setImageResource(0) //避免移除后复用，图标还在
    }
}
