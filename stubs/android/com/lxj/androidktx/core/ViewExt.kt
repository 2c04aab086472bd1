// Stand-in for AndroidKTX's view extensions (com.lxj.androidktx.core): clicks, visibility, sizes, spans, images.
package com.lxj.androidktx.core

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.BackgroundColorSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.lxj.androidktx.AndroidKTX
import com.lxj.androidktx.widget.RoundImageView
import com.lxj.xpopup.interfaces.XPopupImageLoader
import java.io.File

fun <T : View> T.click(action: (T) -> Unit) = apply { setOnClickListener { action(this) } }

fun <T : View> T.longClick(action: (T) -> Boolean) = apply { setOnLongClickListener { action(this) } }

fun <T : View> T.visible() = apply { visibility = View.VISIBLE }

fun <T : View> T.invisible() = apply { visibility = View.INVISIBLE }

fun <T : View> T.gone() = apply { visibility = View.GONE }

fun View.isVisible() = visibility == View.VISIBLE

fun View.isGone() = visibility == View.GONE

fun <T : View> T.enable() = apply { isEnabled = true }

fun <T : View> T.disable() = apply { isEnabled = false }

/** Changes only the margins given; the view is laid out again only when one of them differs. */
fun <T : View> T.margin(leftMargin: Int? = null, topMargin: Int? = null, rightMargin: Int? = null, bottomMargin: Int? = null) = apply {
    (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
        val old = listOf(it.leftMargin, it.topMargin, it.rightMargin, it.bottomMargin)
        leftMargin?.let { v -> it.leftMargin = v }
        topMargin?.let { v -> it.topMargin = v }
        rightMargin?.let { v -> it.rightMargin = v }
        bottomMargin?.let { v -> it.bottomMargin = v }
        if (old != listOf(it.leftMargin, it.topMargin, it.rightMargin, it.bottomMargin)) layoutParams = it
    }
}

fun <T : View> T.widthAndHeight(width: Int, height: Int) = apply {
    layoutParams = (layoutParams ?: ViewGroup.LayoutParams(width, height)).also { it.width = width; it.height = height }
}

fun <T : View> T.width(width: Int) = widthAndHeight(width, layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT)

fun <T : View> T.height(height: Int) = widthAndHeight(layoutParams?.width ?: ViewGroup.LayoutParams.MATCH_PARENT, height)

fun View.animateHeight(target: Int, duration: Long) {
    ValueAnimator.ofInt(height, target).setDuration(duration).apply { addUpdateListener { height(it.animatedValue as Int) } }.start()
}

fun View.toBitmap(): Bitmap =
    Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }

fun Context.color(id: Int) = ContextCompat.getColor(this, id)

fun View.color(id: Int) = context.color(id)

fun Context.dp2px(dp: Float) = (dp * resources.displayMetrics.density + 0.5f).toInt()

/** Writes a PNG into the app's pictures folder, has the media scanner index it, then reports its path and uri. */
fun Bitmap.saveToAlbum(callback: ((String?, Uri?) -> Unit)? = null) {
    val ctx = AndroidKTX.context
    val f = File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: ctx.filesDir, "${System.currentTimeMillis()}.png")
    val ok = runCatching { f.outputStream().use { compress(Bitmap.CompressFormat.PNG, 100, it) } }.isSuccess
    if (ok) MediaScannerConnection.scanFile(ctx, arrayOf(f.path), null, null)
    callback?.invoke(if (ok) f.path else null, if (ok) Uri.fromFile(f) else null)
}

/** Glide load; without [error], a failed load shows [placeholder]. */
fun ImageView.load(
    url: Any?, placeholder: Int = 0, error: Int = 0, isCircle: Boolean = false, isCenterCrop: Boolean = false,
    roundRadius: Int = 0, isCrossFade: Boolean = false
) {
    val ts = ArrayList<Transformation<Bitmap>>()
    if (isCenterCrop) ts.add(CenterCrop())
    if (isCircle) ts.add(CircleCrop())
    else if (roundRadius > 0) ts.add(RoundedCorners(roundRadius))
    var req = Glide.with(this).load(url).placeholder(placeholder).error(if (error != 0) error else placeholder)
    if (ts.isNotEmpty()) req = req.transform(*ts.toTypedArray())
    if (isCrossFade) req = req.transition(DrawableTransitionOptions.withCrossFade())
    req.into(this)
}

/** [radius] true rounds the corners by the RoundImageView's own radius, else by 8dp. */
fun ImageView.load(url: Any?, radius: Boolean) =
    load(url, roundRadius = if (!radius) 0 else (this as? RoundImageView)?.cornerRadius ?: context.dp2px(8f))

class GlideImageLoader : XPopupImageLoader {
    override fun loadImage(position: Int, uri: Any, imageView: ImageView) = imageView.load(uri)
}

/** Sets [what] over [range] (end exclusive, clamped) of [str], or of the current text when [str] is null. */
private fun TextView.span(str: CharSequence?, range: IntRange?, what: Any) = apply {
    val s = SpannableStringBuilder(str ?: text)
    val start = (range?.first ?: 0).coerceIn(0, s.length)
    s.setSpan(what, start, (range?.last ?: s.length).coerceIn(start, s.length), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    text = s
}

fun TextView.clickSpan(
    str: String? = null, range: IntRange? = null, color: Int = 0, isUnderline: Boolean = false,
    clickAction: () -> Unit
): TextView {
    movementMethod = LinkMovementMethod.getInstance()
    highlightColor = Color.TRANSPARENT
    return span(str, range, object : ClickableSpan() {
        override fun onClick(widget: View) = clickAction()
        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
            ds.isUnderlineText = isUnderline
        }
    })
}

fun TextView.colorSpan(str: String? = null, range: IntRange? = null, color: Int) = span(str, range, ForegroundColorSpan(color))

fun TextView.sizeSpan(str: String? = null, range: IntRange? = null, sizeRatio: Float) = span(str, range, RelativeSizeSpan(sizeRatio))

fun TextView.backgroundColorSpan(str: String? = null, range: IntRange? = null, color: Int) = span(str, range, BackgroundColorSpan(color))

private fun TextView.appendSpan(str: String, what: Any) = apply {
    append(SpannableString(str).apply { setSpan(what, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) })
}

fun TextView.appendSizeSpan(str: String, sizeRatio: Float) = appendSpan(str, RelativeSizeSpan(sizeRatio))

fun TextView.appendColorSpan(str: String, color: Int) = appendSpan(str, ForegroundColorSpan(color))

/** Sets compound drawables (resource ids, 0 for none) at [size] square, or their own size when 0. */
fun TextView.sizeDrawable(size: Int, left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0) =
    sizeDrawable(size, size, left, top, right, bottom)

fun TextView.sizeDrawable(width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int) = apply {
    fun d(id: Int) = if (id == 0) null else ContextCompat.getDrawable(context, id)?.apply {
        setBounds(0, 0, if (width > 0) width else intrinsicWidth, if (height > 0) height else intrinsicHeight)
    }
    setCompoundDrawables(d(left), d(top), d(right), d(bottom))
}

fun EditText.hidePassword() {
    transformationMethod = PasswordTransformationMethod.getInstance()
    setSelection(text.length)
}
