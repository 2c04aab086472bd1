/*
 * Manages one app-wide floating window that shows a game's icon and name and opens that game's
 * room detail screen when tapped. The shared data value feeds the window built by show and later
 * refreshes through setFloatData. show, setFloatData and dismiss all locate the same window
 * through one tag.
 */
package com.jalbetia.laiyiju.vm

import android.content.Context
import android.os.Build
import android.view.Gravity
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ToastUtils
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.startActivity
import com.lzf.easyfloat.EasyFloat
import com.lzf.easyfloat.anim.AppFloatDefaultAnimator
import com.lzf.easyfloat.anim.DefaultAnimator
import com.lzf.easyfloat.enums.ShowPattern
import com.lzf.easyfloat.enums.SidePattern
import com.lzf.easyfloat.interfaces.OnDisplayHeight
import com.lzf.easyfloat.utils.DisplayUtils
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.LoginActivity
import com.jalbetia.laiyiju.act.SmsCodeActivity
import com.jalbetia.laiyiju.act.game.GameRoomDetailActivity

object FloatWindowVM {
    /**
     * Shared key for creating, looking up and dismissing the floating window; changing it in one
     * place alone would break the link between these calls.
     */
    val tag = "float"
    /**
     * Read both when the window is inflated and on each click, so replacing it changes what a
     * later tap opens.
     */
    var data = FloatWindowData()

    fun show(context: Context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionUtils.requestDrawOverlays(object : PermissionUtils.SimpleCallback {
                override fun onGranted() {
                }

                // A denial only shows a short toast; the window is still configured below.
                override fun onDenied() {
                    ToastUtils.showShort("权限拒绝，无法使用该功能")
                }
            })
        }
        EasyFloat.with(context)
            .setLayout(R.layout.float_window) { v ->
                v?.let{

                    // Elevation exists on views only from API 21, so older devices skip the
                    // shadow.
                    if (Build.VERSION.SDK_INT >= 21) {
                        v.elevation = 20F
                    }
                    v.click {
                        // roomId is read at click time, so it follows the latest setFloatData
                        // call.
                        context.startActivity<GameRoomDetailActivity>("roomId" to data.roomId)
                    }
                    val image = v.findViewById<ImageView>(R.id.image)
                    // Binding happens once at inflation; later changes reach the view only through
                    // setFloatData.
                    image.load(data.gameIcon, isCircle = true)
                    val text = v.findViewById<TextView>(R.id.text)
                    text.text = data.gameName
                }
            }
            .setShowPattern(ShowPattern.FOREGROUND)
            .setSidePattern(SidePattern.RESULT_RIGHT)
            .setTag(tag)
            .setDragEnable(true)
            .hasEditText(false)
            .setGravity(Gravity.END or Gravity.CENTER_VERTICAL, 0, 0)
            .setMatchParent(widthMatch = false, heightMatch = false)
            .setAnimator(DefaultAnimator())
            .setAppFloatAnimator(AppFloatDefaultAnimator())
            .setFilter(GameRoomDetailActivity::class.java, LoginActivity::class.java, SmsCodeActivity::class.java)
            .setDisplayHeight(object : OnDisplayHeight {
                override fun getDisplayRealHeight(context: Context): Int {
                    return DisplayUtils.rejectedNavHeight(context)
                }
            })
            .registerCallback {
                // Callbacks are registered as no-ops.
                createResult { isCreated, msg, view -> }
                show {  }
                hide {  }
                dismiss {  }
                touchEvent { view, event -> }
                drag { view, event -> }
                dragEnd {  }
            }
            .show()
    }

    fun setFloatData(data: FloatWindowData){
        this.data =data
        // With no window under this tag the new data is only stored and shows on the next show
        // call.
        EasyFloat.getAppFloatView(tag)?.let {
            val image = it.findViewById<ImageView>(R.id.image)
            image.load(this.data.gameIcon, isCircle = true)
            val text = it.findViewById<TextView>(R.id.text)
            text.text = this.data.gameName
        }
    }

    fun dismiss(){
        EasyFloat.dismissAppFloat(tag)
    }
}
