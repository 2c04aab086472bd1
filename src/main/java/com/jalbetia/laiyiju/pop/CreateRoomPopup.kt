/*
 * Lets the user create a room for the given game. It loads the game mode list from SystemVM and,
 * once that load succeeds, fills the mode picker and the public/private radio buttons, then
 * submits through GameRoomVM.createRoom. The result arrives in createRoomResult, which is observed
 * in onCreate: on success the popup waits 300 ms, dismisses, and passes the room to onRoomCreated,
 * while an error shows a toast. The fields nType and mode hold the chosen room type and mode index
 * between clicks, and onDismiss clears both observed states.
 */
package com.jalbetia.laiyiju.pop

import android.content.Context
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.android.material.radiobutton.MaterialRadioButton
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.visible
import com.lxj.androidktx.widget.ShapeEditText
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.statelayout.StateLayout
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.CenterPopupView
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.vm.Game
import com.jalbetia.laiyiju.vm.GameRoom
import com.jalbetia.laiyiju.vm.GameRoomVM
import com.jalbetia.laiyiju.vm.SystemVM

class CreateRoomPopup(context: Context, var game: Game, var onRoomCreated:(GameRoom)->Unit) : CenterPopupView(context) {
    /**
     * Room type sent to createRoom: 0 for rbAll and 1 for rbPrivate, and only type 1 requires a
     * password.
     */
    var nType = 0
    /**
     * Index into SystemVM.modeList.value. It starts at 0, so initView relies on the list having at
     * least one entry.
     */
    var mode = 0
    /**
     * The popup's context must be a FragmentActivity, or this cast fails.
     */
    val gameRoomVM by lazy { (context as FragmentActivity).getVM(GameRoomVM::class.java) }
    override fun getImplLayoutId() = R.layout.popup_create_room
    override fun onCreate() {
        super.onCreate()
        // retrying reloads the game mode list
        findViewById<StateLayout>(R.id.slPopup).config {
            SystemVM.getGameModeList()
        }
        findViewById<ImageView>(R.id.ivClose).click { dismiss() }
        findViewById<TextView>(R.id.tvName).text = game.name
        findViewById<StateLayout>(R.id.slCreate).observeState(context as FragmentActivity,gameRoomVM.createRoomResult,
            onSuccess = {
                delayDismissWith(300) {
                    // Reads the value from the LiveData again instead of from the callback, and
                    // the !! assumes a success state carries a room.
                    onRoomCreated(gameRoomVM.createRoomResult.value!!)
                }
            },
            onError = {ToastUtils.showShort(gameRoomVM.createRoomResult.errMsg) }
        )
        // initView runs on every successful load, so a retry binds the click handlers again while
        // nType and mode keep their current values.
        findViewById<StateLayout>(R.id.slPopup).observeState(context as FragmentActivity,SystemVM.modeList,
            onSuccess = {initView() }
        )
        SystemVM.getGameModeList()
    }
    fun initView(){
        findViewById<ShapeTextView>(R.id.tvCount).text = SystemVM.modeList.value!![mode].sName
        findViewById<ShapeTextView>(R.id.tvCount).click {
            KeyboardUtils.hideSoftInput(this)
            // The attach list appears 100 ms after the keyboard is asked to hide, anchored to the
            // clicked view it.
            postDelayed({
                XPopup.Builder(context)
                    .hasShadowBg(false)
                    .atView(it)
                    .asAttachList(SystemVM.modeList.value!!.map { it.sName!! }.toTypedArray(),null){position, text ->
                        mode = position
                        findViewById<ShapeTextView>(R.id.tvCount).text = SystemVM.modeList.value!![mode].sName
                    }.show()
            }, 100)
        }
        updateSelect()
        findViewById<MaterialRadioButton>(R.id.rbAll).click {
            nType = 0
            findViewById<LinearLayout>(R.id.llPsw).gone()
            updateSelect()
        }
        findViewById<MaterialRadioButton>(R.id.rbPrivate).click {
            nType = 1
            findViewById<LinearLayout>(R.id.llPsw).visible()
            updateSelect()
        }
        findViewById<ShapeTextView>(R.id.tvCreate).click {
            val roomName = findViewById<ShapeEditText>(R.id.etRoomName).text.toString()
            val roomPsw = findViewById<ShapeEditText>(R.id.etRoomPsw).text.toString()
            if(roomName.isEmpty()) {
                ToastUtils.showShort("请填写房间名称")
                return@click
            }
            if(nType==1&&roomPsw.isEmpty()) {
                ToastUtils.showShort("请填写房间密码")
                return@click
            }
            // The password is sent for type 0 too, where it can still hold text typed before
            // switching to rbAll. nPerson falls back to an empty string when it is null.
            gameRoomVM.createRoom(game.id.toString(),roomName,nType.toString(),SystemVM.modeList.value!![mode].id.toString(),roomPsw,SystemVM.modeList.value!![mode].nPerson?:"")
        }
    }

    /**
     * Sets both radio buttons from nType, so each click handler must update nType before calling
     * this.
     */
    private fun updateSelect() {
        findViewById<MaterialRadioButton>(R.id.rbAll).isChecked = nType == 0
        findViewById<MaterialRadioButton>(R.id.rbPrivate).isChecked = nType == 1
    }

    override fun getMaxWidth()=0
    override fun onDismiss() {
        super.onDismiss()
        // This resets the shared create-room result when the popup closes, and drops the mode
        // list observer.
        gameRoomVM.createRoomResult.clearState(context as FragmentActivity)
        SystemVM.modeList.clearState(context as FragmentActivity)
    }
}
