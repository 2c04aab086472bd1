// Stand-in for EasyAdapter (com.lxj.easyadapter): RecyclerView adapters with one or several item layouts.
package com.lxj.easyadapter

import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val views = SparseArray<View>()

    @Suppress("UNCHECKED_CAST")
    fun <T : View> getView(id: Int): T =
        (views[id] ?: itemView.findViewById<View>(id).also { views.put(id, it) }) as T
}

interface ItemDelegate<T> {
    fun getLayoutId(): Int
    fun isThisType(t: T, position: Int): Boolean
    fun bind(holder: ViewHolder, t: T, position: Int)
}

open class MultiItemTypeAdapter<T>(var data: List<T>) : RecyclerView.Adapter<ViewHolder>() {
    val delegates = ArrayList<ItemDelegate<T>>()

    fun addItemDelegate(d: ItemDelegate<T>) = apply { delegates.add(d) }

    override fun getItemCount() = data.size

    /**
     * A position that no delegate claims falls back to the first delegate here, whereas the real
     * EasyAdapter throws an IllegalArgumentException.
     */
    override fun getItemViewType(position: Int) =
        delegates.indexOfFirst { it.isThisType(data[position], position) }.coerceAtLeast(0)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(delegates[viewType].getLayoutId(), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) =
        delegates[holder.itemViewType].bind(holder, data[position], position)
}

abstract class EasyAdapter<T>(data: List<T>, layoutId: Int) : MultiItemTypeAdapter<T>(data) {
    init {
        addItemDelegate(object : ItemDelegate<T> {
            override fun getLayoutId() = layoutId
            override fun isThisType(t: T, position: Int) = true
            override fun bind(holder: ViewHolder, t: T, position: Int) = this@EasyAdapter.bind(holder, t, position)
        })
    }

    abstract fun bind(holder: ViewHolder, t: T, position: Int)
}
