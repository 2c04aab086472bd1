/*
 * Unlocks child mode when four single-entry boxes spell the stored youth password. Each box draws
 * a colorPrimary stroke while focused and a window_bg stroke otherwise. Typing into a box moves
 * focus forward, and a delete press on an empty box moves it back. Every text change rebuilds the
 * code and checks it against AppVM.userData's sYouthPwd; a match calls ChildModeVM.restart, and
 * there is no separate submit button.
 */
package com.jalbetia.laiyiju.pop

import android.content.Context
import android.view.KeyEvent
import androidx.core.widget.doAfterTextChanged
import com.lxj.androidktx.core.color
import com.lxj.androidktx.widget.ShapeEditText
import com.lxj.xpopup.core.CenterPopupView
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.vm.AppVM
import com.jalbetia.laiyiju.vm.ChildModeVM

class ChildModeBlockPopup(context: Context):CenterPopupView(context) {
    override fun getImplLayoutId() = R.layout.popup_child_mode_block
    override fun getMaxWidth() = 0

    override fun onCreate() {
        super.onCreate()
        // The four focus listeners are identical apart from the box they recolor.
        findViewById<ShapeEditText>(R.id.et1).setOnFocusChangeListener { v, hasFocus ->
            findViewById<ShapeEditText>(R.id.et1).mStroke = color(if (hasFocus) R.color.colorPrimary else R.color.window_bg)
        }
        findViewById<ShapeEditText>(R.id.et2).setOnFocusChangeListener { v, hasFocus ->
            findViewById<ShapeEditText>(R.id.et2).mStroke = color(if (hasFocus) R.color.colorPrimary else R.color.window_bg)
        }
        findViewById<ShapeEditText>(R.id.et3).setOnFocusChangeListener { v, hasFocus ->
            findViewById<ShapeEditText>(R.id.et3).mStroke = color(if (hasFocus) R.color.colorPrimary else R.color.window_bg)
        }
        findViewById<ShapeEditText>(R.id.et4).setOnFocusChangeListener { v, hasFocus ->
            findViewById<ShapeEditText>(R.id.et4).mStroke = color(if (hasFocus) R.color.colorPrimary else R.color.window_bg)
        }

        // Only ACTION_DOWN acts, so one press doesn't move focus twice on key up. Returning true
        // on an empty et2 consumes the press: focus moves to et1, but et1's character is not
        // deleted until the next press. Returning false lets a non-empty box delete normally.
        findViewById<ShapeEditText>(R.id.et2).setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (event.action == KeyEvent.ACTION_DOWN && v.hasFocus()) {
                    if (findViewById<ShapeEditText>(R.id.et2).text.isNullOrEmpty()){
                        findViewById<ShapeEditText>(R.id.et1).requestFocus()
                        return@setOnKeyListener true
                    }
                }
            }
            return@setOnKeyListener false
        }
        // Same back-step as et2, from et3 to et2.
        findViewById<ShapeEditText>(R.id.et3).setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (event.action == KeyEvent.ACTION_DOWN && v.hasFocus()) {
                    if (findViewById<ShapeEditText>(R.id.et3).text.isNullOrEmpty()){
                        findViewById<ShapeEditText>(R.id.et2).requestFocus()
                        return@setOnKeyListener true
                    }
                }
            }
            return@setOnKeyListener false
        }
        // Same back-step, from et4 to et3; et1 has no such listener because no box precedes it.
        findViewById<ShapeEditText>(R.id.et4).setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (event.action == KeyEvent.ACTION_DOWN && v.hasFocus()) {
                    if (findViewById<ShapeEditText>(R.id.et4).text.isNullOrEmpty()){
                        findViewById<ShapeEditText>(R.id.et3).requestFocus()
                        return@setOnKeyListener true
                    }
                }
            }
            return@setOnKeyListener false
        }


        // Focus advances only when the box now has text, so deleting its content leaves focus
        // where it is.
        findViewById<ShapeEditText>(R.id.et1).doAfterTextChanged {
            if (!findViewById<ShapeEditText>(R.id.et1).text.isNullOrEmpty()){
                findViewById<ShapeEditText>(R.id.et2).requestFocus()
            }
            checkCode()
        }
        findViewById<ShapeEditText>(R.id.et2).doAfterTextChanged {
            if (!findViewById<ShapeEditText>(R.id.et2).text.isNullOrEmpty()){
                findViewById<ShapeEditText>(R.id.et3).requestFocus()
            }
            checkCode()
        }
        findViewById<ShapeEditText>(R.id.et3).doAfterTextChanged {
            if (!findViewById<ShapeEditText>(R.id.et3).text.isNullOrEmpty()){
                findViewById<ShapeEditText>(R.id.et4).requestFocus()
            }
            checkCode()
        }
        // et4 is the last box, so it only rechecks the code.
        findViewById<ShapeEditText>(R.id.et4).doAfterTextChanged {
            checkCode()
        }

    }
    /**
     * The boxes are joined in order; for example, "1","2","3","4" gives "1234". Empty boxes add
     * nothing, so "12" with the last two empty matches only a two-character password. Because code
     * is never null, a missing user or password never matches.
     */
    fun checkCode(){
        val code = findViewById<ShapeEditText>(R.id.et1).text.toString()+
                findViewById<ShapeEditText>(R.id.et2).text.toString()+
                findViewById<ShapeEditText>(R.id.et3).text.toString()+
                findViewById<ShapeEditText>(R.id.et4).text
        // This runs on every matching text change, so any edit that again yields the password
        // restarts once more.
        if(code == AppVM.userData.value?.sYouthPwd){
            ChildModeVM.restart()
        }
    }
}
