/*
 * Shows a bottom sheet of share targets for one moment and sends a tapped target either to an
 * in-app screen or to an external platform share. onCreate wires the cancel button and binds
 * `list` into the RecyclerView. A tile click first dismisses the popup, then runs the action
 * picked by the tile's adapter position. Positions 0 and 1 open activities with the moment in the
 * extras; positions 2 to 6 call Share.shareWeb with a fixed link, a fixed title and the moment's
 * text.
 */
package com.jalbetia.laiyiju.pop

import android.content.Context
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.toBundle
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.share.Share
import com.lxj.androidktx.share.SharePlatform
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.xpopup.core.BottomPopupView
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.moment.PubMomentActivity
import com.jalbetia.laiyiju.act.moment.ShareMomentToActivity
import com.jalbetia.laiyiju.vm.Moment

class SharePopup(
    context: Context,
    var moment: Moment,
) : BottomPopupView(
    context
) {
    /**
     * Order matters: onCreate picks the action by adapter position, so entry 0 to 6 here must
     * match the when branches below; inserting or reordering an item changes which action a tile
     * triggers.
     */
    var list = listOf(

        ShareItem(R.mipmap.qingju_haoyou, "蓝莓好友"),
        ShareItem(R.mipmap.qingjupengyouquan_icon, "蓝莓朋友圈"),
        ShareItem(R.mipmap.shareweixin_icon, "微信好友"),
        ShareItem(R.mipmap.weixinpengyouquan_icon, "朋友圈"),
        ShareItem(R.mipmap.qq_icon, "QQ"),
        ShareItem(R.mipmap.qqkongjian_icon, "QQ空间"),
        ShareItem(R.mipmap.weibo_icon, "微博"),

    )

    /**
     * The layout must contain the views onCreate looks up, tvCancel and rv.
     */
    override fun getImplLayoutId(): Int  = R.layout.popup_share

    override fun onCreate() {
        super.onCreate()

        findViewById<ShapeTextView>(R.id.tvCancel).click { dismiss() }
        // For each tile, t is its ShareItem and i is its position in `list`, which the click
        // handler uses to choose the action.
        findViewById<RecyclerView>(R.id.rv).vertical(4).bindData(list,R.layout.adapter_share){vh,t,i->

            vh.getView<ImageView>(R.id.image).setImageResource(t.icon)
            vh.getView<TextView>(R.id.text).text = t.title
            vh.itemView.click {
                // The action runs in the dismissWith callback, so it starts only after the popup
                // has closed.
                dismissWith {
                    when(i){
                        0->{
                            val intent = Intent(context, ShareMomentToActivity::class.java)
                            // FLAG_ACTIVITY_NEW_TASK lets startActivity run even when the popup's
                            // context is not an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            // The moment is passed under the key "moment"; if toBundle returns
                            // null, the `!!` throws.
                            intent.putExtras(arrayOf("moment" to moment).toBundle()!!)
                            context.startActivity(intent)
                        }
                        1->{
                            // Position 1 sends the same extras as position 0 but opens
                            // PubMomentActivity.
                            val intent = Intent(context, PubMomentActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent.putExtras(arrayOf("moment" to moment).toBundle()!!)
                            context.startActivity(intent)
                        }
                        2->{
                            // Branches 2 to 6 require the popup's context to be a FragmentActivity
                            // and `moment.content` to be non-null; otherwise the cast or `!!` throws.
                            Share.shareWeb(context as FragmentActivity,SharePlatform.WxFriend,"http://share.example/static/invite.html?hideNav=yes&action=addFriend",
                                "我有一条动态分享给你",text = moment.content!!)
                        }
                        // Positions 2 to 6 differ only in the SharePlatform passed to shareWeb.
                        3->{
                            Share.shareWeb(context as FragmentActivity,SharePlatform.WxCircle,"http://share.example/static/invite.html?hideNav=yes&action=addFriend",
                                "我有一条动态分享给你",text = moment.content!!)
                        }
                        4->{
                            Share.shareWeb(context as FragmentActivity,SharePlatform.QQ,"http://share.example/static/invite.html?hideNav=yes&action=addFriend",
                                "我有一条动态分享给你",text = moment.content!!)
                        }
                        5->{
                            Share.shareWeb(context as FragmentActivity,SharePlatform.QZone,"http://share.example/static/invite.html?hideNav=yes&action=addFriend",
                                "我有一条动态分享给你",text = moment.content!!)
                        }
                        6->{
                            Share.shareWeb(context as FragmentActivity,SharePlatform.Sina,"http://share.example/static/invite.html?hideNav=yes&action=addFriend",
                                "我有一条动态分享给你",text = moment.content!!)
                        }
                    }
                }
            }
        }
    }

    /**
     * Each tile is an icon resource id and a title.
     */
    data class ShareItem(var icon:Int = 0,var title:String = "")

}
