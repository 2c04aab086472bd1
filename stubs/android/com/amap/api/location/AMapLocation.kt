// Stand-in for the AMap location SDK (com.amap.api.location), a device stand-in: the fix comes from the
// System property "amap.location" = "lat,lng,country,province,city,district,street,streetNum,address";
// without it each fix has errorCode 12.
package com.amap.api.location

import android.content.Context
import android.os.Handler
import android.os.Looper

class AMapLocation(
    val errorCode: Int, val latitude: Double = 0.0, val longitude: Double = 0.0, val country: String = "",
    val province: String = "", val city: String = "", val district: String = "", val street: String = "",
    val streetNum: String = "", val address: String = "", val locationType: Int = 0
)

interface AMapLocationListener {
    fun onLocationChanged(location: AMapLocation)
}

class AMapLocationClientOption {
    enum class AMapLocationMode { Hight_Accuracy }
    enum class AMapLocationPurpose { Sport }

    var locationMode = AMapLocationMode.Hight_Accuracy
    var interval = 2000L
    var isNeedAddress = true
    var locationPurpose: AMapLocationPurpose? = null
}

/**
 * The context is ignored here, and each fix is read from a system property on the main looper,
 * whereas the AMap SDK gets it from the device's location service.
 */
@Suppress("UNUSED_PARAMETER")
class AMapLocationClient(context: Context) {
    private val main = Handler(Looper.getMainLooper())
    private var listener: AMapLocationListener? = null
    private var option = AMapLocationClientOption()
    private val tick = object : Runnable {
        override fun run() {
            listener?.onLocationChanged(read())
            main.postDelayed(this, option.interval)
        }
    }

    fun setLocationListener(l: AMapLocationListener) { listener = l }
    fun setLocationOption(o: AMapLocationClientOption) { option = o }
    fun startLocation() { stopLocation(); main.post(tick) }
    fun stopLocation() = main.removeCallbacks(tick)

    private fun read(): AMapLocation {
        val p = System.getProperty("amap.location")?.split(",", limit = 9)
        val lat = p?.getOrNull(0)?.trim()?.toDoubleOrNull()
        val lng = p?.getOrNull(1)?.trim()?.toDoubleOrNull()
        if (lat == null || lng == null) return AMapLocation(12)
        val s = { i: Int -> if (option.isNeedAddress) p.getOrNull(i)?.trim().orEmpty() else "" }
        return AMapLocation(0, lat, lng, s(2), s(3), s(4), s(5), s(6), s(7), s(8), 1)
    }
}
