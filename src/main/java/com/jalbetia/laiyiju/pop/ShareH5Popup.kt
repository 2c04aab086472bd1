/*
 * A bottom sheet that lets the user share a web page to one of five social platforms, using the
 * url, title and desc passed to the constructor. On creation it wires the cancel button and fills
 * a RecyclerView from the list of ShareItem rows. Tapping a row first dismisses the popup, then
 * the row's position picks the platform handed to Share.shareWeb. The order of list and the
 * branches of the when block must match, since the position alone decides the platform.
 */
package com.jalbetia.laiyiju.pop

import android.annotation.SuppressLint
import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.share.Share
import com.lxj.androidktx.share.SharePlatform
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.xpopup.core.BottomPopupView
import com.jalbetia.laiyiju.R

@SuppressLint("ViewConstructor")
class ShareH5Popup(
    context: Context,
    var url: String,
    var title: String = "",
    var desc: String = ""
) : BottomPopupView(context) {

    /**
     * The position in this list is the index that the when block in onCreate switches on, so
     * reordering, inserting or removing an entry shifts which platform each row shares to unless
     * the branches are changed too.
     */
    var list = listOf(
        ShareItem(R.mipmap.shareweixin_icon, "微信好友"),
        ShareItem(R.mipmap.weixinpengyouquan_icon, "朋友圈"),
        ShareItem(R.mipmap.qq_icon, "QQ"),
        ShareItem(R.mipmap.qqkongjian_icon, "QQ空间"),
        ShareItem(R.mipmap.weibo_icon, "微博")
    )

    override fun getImplLayoutId(): Int {
        return R.layout.popup_share
    }

    override fun onCreate() {
        super.onCreate()
        findViewById<ShapeTextView>(R.id.tvCancel).click {
            dismiss()
        }
        // Each row is bound from adapter_share, taking its icon and label from the matching
        // ShareItem, and gets its own click handler.
        findViewById<RecyclerView>(R.id.rv).vertical(4).bindData(
            list,
            R.layout.adapter_share,
            { h, t, i ->
                h.getView<ImageView>(R.id.image).setImageResource(t.icon)
                h.getView<TextView>(R.id.text).text = t.title
                h.itemView.click {
                    // The share call runs in the callback passed to dismissWith, so the platform's
                    // share screen is opened only after the popup is dismissed.
                    dismissWith {
                        // Only positions 0 to 4 have a branch, so a sixth item added to list would
                        // close the popup and share nothing.
                        when (i) {
                            0 -> {
                                // The cast assumes the popup was built with a FragmentActivity as
                                // its context; any other Context makes it throw ClassCastException
                                // when a row is tapped.
                                Share.shareWeb(
                                    context as FragmentActivity,
                                    SharePlatform.WxFriend,
                                    url,
                                    title,
                                    desc = desc
                                )
                            }
                            1 -> {
                                Share.shareWeb(
                                    context as FragmentActivity,
                                    SharePlatform.WxCircle,
                                    url,
                                    title,
                                    desc = desc
                                )
                            }
                            2 -> {
                                Share.shareWeb(
                                    context as FragmentActivity,
                                    SharePlatform.QQ,
                                    url,
                                    title,
                                    desc = desc
                                )
                            }
                            3 -> {
                                Share.shareWeb(
                                    context as FragmentActivity,
                                    SharePlatform.QZone,
                                    url,
                                    title,
                                    desc = desc
                                )
                            }
                            4 -> {

                                Share.shareWeb(
                                    context as FragmentActivity,
                                    SharePlatform.Sina,
                                    url,
                                    title,
                                    desc = desc
                                )
                            }
                        }
                    }
                }

            })
    }


    /**
     * A row model pairing a drawable resource id with the label shown under it.
     */
    data class ShareItem(var icon: Int = 0, var title: String = "")

}
