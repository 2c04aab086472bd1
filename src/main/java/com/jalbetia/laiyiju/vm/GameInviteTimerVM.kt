/*
 * Stores invite countdown deadlines per uid and runs one repeating main-thread tick that posts a
 * refresh event each second and marks passed deadlines as -1.
 */
package com.jalbetia.laiyiju.vm

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.ViewModel
import com.jeremyliao.liveeventbus.LiveEventBus

object GameInviteTimerVM : ViewModel(){

    const val EventRefreshTimer = "EventRefreshTimer"

    //倒计时
    val countTime = 5

    //游戏界面邀请状态缓存
    val countDownCache = HashMap<Int,Long>()

    val handler = Handler(Looper.getMainLooper())

    /**
     * 初始化倒计时
     */
    fun add(uid: Int){
        // Re-adding a uid moves its deadline five seconds ahead again.
        countDownCache[uid] = System.currentTimeMillis() + countTime * 1000
        // Clearing pending callbacks first keeps a single tick loop; otherwise each add would
        // start another.
        stopCountDown()
        startCountDown()
    }

    /**
     * 获取时间
     */
    fun getTime(uid: Int):Int{
        // Example: a deadline 4500 ms ahead gives 4; a marked or unknown uid gives -1.
        return if(countDownCache.containsKey(uid)) {
            if ((countDownCache[uid] ?: 0L) > 0) {
                ((countDownCache[uid]!! - System.currentTimeMillis()) / 1000).toInt()
            } else {
                -1
            }
        } else {
            -1
        }
    }

    /**
     * 开启计时
     */
    fun startCountDown() {
        LiveEventBus.get<Any>(EventRefreshTimer).post("")

        handler.postDelayed({
            countDownCache.entries.forEach { entry ->
                if(entry.value < System.currentTimeMillis()) countDownCache[entry.key] = -1L
            }
            // Reschedules itself, so ticking continues until stopCountDown.
            startCountDown()
        },1000)
    }

    /**
     * 停止计时
     */
    fun stopCountDown(){
        handler.removeCallbacksAndMessages(null)
    }
}
