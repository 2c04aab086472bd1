// Stand-in for AndroidKTX's list and pager extensions (com.lxj.androidktx.core): layouts, dividers, adapters, drag, pagers.
package com.lxj.androidktx.core

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.flexbox.FlexboxLayoutManager
import com.jaeger.ninegridimageview.NineGridImageView
import com.lxj.easyadapter.EasyAdapter
import com.lxj.easyadapter.ItemDelegate
import com.lxj.easyadapter.MultiItemTypeAdapter
import com.lxj.easyadapter.ViewHolder
import java.util.Collections

/** A list, or a grid of [spanCount] columns. */
fun RecyclerView.vertical(spanCount: Int = 1) = apply {
    layoutManager = if (spanCount > 1) GridLayoutManager(context, spanCount) else LinearLayoutManager(context)
}

fun RecyclerView.horizontal() = apply { layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false) }

fun RecyclerView.flexbox() = apply { layoutManager = FlexboxLayoutManager(context) }

private class Divider(color: Int, val size: Int) : RecyclerView.ItemDecoration() {
    val paint = Paint().apply { this.color = color }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val lm = parent.layoutManager
        if (lm is GridLayoutManager) outRect.set(0, 0, size, size)
        else if (lm is LinearLayoutManager && lm.orientation == RecyclerView.HORIZONTAL) outRect.right = size
        else outRect.bottom = size
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val lm = parent.layoutManager ?: return
        for (i in 0 until parent.childCount) {
            val v = parent.getChildAt(i)
            val r = lm.getDecoratedRight(v).toFloat()
            val b = lm.getDecoratedBottom(v).toFloat()
            c.drawRect(v.right.toFloat(), v.top.toFloat(), r, b, paint)
            c.drawRect(v.left.toFloat(), v.bottom.toFloat(), r, b, paint)
        }
    }
}

/** Lines of [size] px between items (replacing an earlier divider). */
fun RecyclerView.divider(color: Int = Color.parseColor("#EEEEEE"), size: Int = 1) = apply {
    for (i in itemDecorationCount - 1 downTo 0) if (getItemDecorationAt(i) is Divider) removeItemDecorationAt(i)
    addItemDecoration(Divider(color, size))
}

fun <T> RecyclerView.bindData(data: List<T>, layoutId: Int, onBindViewHolder: (holder: ViewHolder, t: T, position: Int) -> Unit) = apply {
    adapter = object : EasyAdapter<T>(data, layoutId) {
        override fun bind(holder: ViewHolder, t: T, position: Int) = onBindViewHolder(holder, t, position)
    }
}

fun <T> RecyclerView.multiTypes(data: List<T>, itemDelegates: List<ItemDelegate<T>>) = apply {
    adapter = MultiItemTypeAdapter(data).apply { itemDelegates.forEach { addItemDelegate(it) } }
}

/** Items can be dragged to new places (the last one stays put when [isDisableLast]); [onDragFinish] runs after a drop. */
fun RecyclerView.enableItemDrag(isDisableLast: Boolean = false, onDragFinish: () -> Unit = {}) = apply {
    fun fixed(p: Int) = isDisableLast && p == (adapter?.itemCount ?: 0) - 1
    ItemTouchHelper(object : ItemTouchHelper.Callback() {
        override fun getMovementFlags(rv: RecyclerView, vh: RecyclerView.ViewHolder) = makeMovementFlags(
            if (fixed(vh.adapterPosition)) 0 else ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0
        )

        override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            val from = vh.adapterPosition
            val to = target.adapterPosition
            val data = (adapter as? MultiItemTypeAdapter<*>)?.data as? MutableList<*>
            if (fixed(to) || data == null) return false
            Collections.swap(data, from, to)
            adapter?.notifyItemMoved(from, to)
            return true
        }

        override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {}

        override fun clearView(rv: RecyclerView, vh: RecyclerView.ViewHolder) {
            super.clearView(rv, vh)
            onDragFinish()
        }
    }).attachToRecyclerView(this)
}

fun RecyclerView.disableItemChangeAnimation() = apply { (itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false }

fun RecyclerView.scrollToEnd() = adapter?.let { if (it.itemCount > 0) scrollToPosition(it.itemCount - 1) }

fun RecyclerView.smoothScrollToEnd() = adapter?.let { if (it.itemCount > 0) smoothScrollToPosition(it.itemCount - 1) }

/** Scrolls so that [position] sits at the top. */
fun RecyclerView.scrollTop(position: Int) =
    (layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(position, 0) ?: scrollToPosition(position)

/** Pages of [fragments]; only the shown page is resumed. */
fun ViewPager.bindFragment(fm: FragmentManager, fragments: List<Fragment>, pageTitles: List<String>? = null) = apply {
    adapter = object : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getItem(position: Int) = fragments[position]
        override fun getCount() = fragments.size
        override fun getPageTitle(position: Int) = pageTitles?.getOrNull(position)
    }
}

/** [count] pages made by [getView], titled by [pageTitles]. */
fun ViewPager.bind(count: Int, getView: (ViewGroup, Int) -> View, pageTitles: List<String>? = null) = apply {
    adapter = object : PagerAdapter() {
        override fun getCount() = count
        override fun isViewFromObject(view: View, o: Any) = view === o
        override fun instantiateItem(container: ViewGroup, position: Int) = getView(container, position).also { container.addView(it) }
        override fun destroyItem(container: ViewGroup, position: Int, o: Any) = container.removeView(o as View)
        override fun getPageTitle(position: Int) = pageTitles?.getOrNull(position)
    }
}

/** Shows [list] with [gap] px between images; [defResId] is the placeholder, also shown for an empty list. */
@Suppress("UNCHECKED_CAST")
fun <T> NineGridImageView<T>.setup(list: List<T>?, gap: Int = 0, defResId: Int = 0) {
    this.gap = gap
    loader = { iv, t -> iv.load(t, defResId, isCenterCrop = true) }
    setImagesData(if (list.isNullOrEmpty() && defResId != 0) listOf(null) as List<T> else list)
}
