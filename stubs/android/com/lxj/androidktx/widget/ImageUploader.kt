// Stand-in for AndroidKTX's ImageUploader (com.lxj.androidktx.widget): picked images in a grid, followed by an add button.
package com.lxj.androidktx.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.lxj.androidktx.R
import com.lxj.androidktx.core.dp2px
import com.lxj.androidktx.core.load

class ImageUploader @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {
    val imagePaths = ArrayList<String>()
    private val max: Int
    private val addIcon: Int
    private var addAction: (() -> Unit)? = null

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.ImageUploader)
        max = a.getInt(R.styleable.ImageUploader_iu_maxImages, 9)
        addIcon = a.getResourceId(R.styleable.ImageUploader_iu_addIcon, android.R.drawable.ic_input_add)
        layoutManager = GridLayoutManager(context, a.getInt(R.styleable.ImageUploader_iu_spanCount, 3))
        a.recycle()
        adapter = object : Adapter<ViewHolder>() {
            override fun getItemCount() = imagePaths.size + if (imagePaths.size < max) 1 else 0

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : ViewHolder(Square(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                val p = context.dp2px(4f)
                setPadding(p, p, p, p)
            }) {}

            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                val iv = holder.itemView as ImageView
                if (position < imagePaths.size) {
                    iv.setBackgroundColor(Color.TRANSPARENT)
                    iv.load(imagePaths[position], isCenterCrop = true)
                    iv.setOnClickListener(null)
                } else {
                    Glide.with(iv).clear(iv)
                    iv.setBackgroundColor(Color.parseColor("#EEEEEE"))
                    iv.setImageResource(addIcon)
                    iv.setOnClickListener { addAction?.invoke() }
                }
            }
        }
    }

    /** Adds [paths] up to the limit. */
    fun addImages(paths: List<String>) {
        imagePaths.addAll(paths.take(max - imagePaths.size))
        adapter?.notifyDataSetChanged()
    }

    fun setAddButtonClickAction(action: () -> Unit) {
        addAction = action
    }
}

/** A cell as tall as it is wide (a named class: the view plug-in cannot add its cache to an anonymous view twice). */
private class Square(context: Context) : AppCompatImageView(context) {
    override fun onMeasure(w: Int, h: Int) = super.onMeasure(w, w)
}
