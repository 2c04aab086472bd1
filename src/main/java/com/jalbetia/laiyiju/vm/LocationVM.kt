/*
 * Keeps the device's location flowing to the app and the server. init requests fine and coarse
 * location permission, and only after it is granted does innerInit build the AMap client, attach a
 * listener and start locating. Each successful fix taken while logged in is posted to
 * locationData, uploaded, and then ends the session, so one start yields at most one reported fix.
 * Whenever the foreground flag turns true, start asks for a new fix; it needs mLocationClient set
 * by innerInit first.
 */
package com.jalbetia.laiyiju.vm

import android.Manifest
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PermissionUtils
import com.lxj.androidktx.livedata.StateLiveData
import com.lxj.androidktx.okhttp.http
import com.lxj.androidktx.okhttp.post
import com.jalbetia.laiyiju.App
import com.jalbetia.laiyiju.global.BaseResponse
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object LocationVM {
    val locationData = StateLiveData<LocationInfo>()
    /**
     * Assigned only in innerInit; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var mLocationClient: AMapLocationClient

    fun init(){
        PermissionUtils.permission(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ).callback(object : PermissionUtils.SimpleCallback{
            override fun onGranted() {
                innerInit()
            }
            // On denial the client is never created, so nothing is located or uploaded.
            override fun onDenied() {

            }
        }).request()
    }

    internal fun innerInit(){
        mLocationClient = AMapLocationClient(App.context)
        val option = AMapLocationClientOption().apply {
            locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
            // In milliseconds, so until stopLocation runs a fix arrives about every 30 seconds.
            interval = 30000
            isNeedAddress = true
            locationPurpose =  AMapLocationClientOption.AMapLocationPurpose.Sport
        }
        mLocationClient.setLocationListener(object : AMapLocationListener{
            override fun onLocationChanged(location: AMapLocation) {
                // A non-zero error code is ignored without stopping, so the client tries again on
                // the next interval.
                if(location.errorCode == 0){
                    // When logged out the fix is dropped and the session keeps running, for
                    // example fixes at 0 s and 30 s are both ignored until login.
                    if(AppVM.isLogin()){
                        locationData.postValueAndSuccess(LocationInfo(location.latitude.toString(),location.longitude.toString()))
                        LogUtils.d(
                            """
                    lat: ${location.latitude}
                    lon: ${location.longitude}
                    address: ${location.address}
                    detail: ${location.country} ${location.province} ${location.city} ${location.district} ${location.street} ${location.streetNum}
                    type: ${location.locationType}
                """.trimIndent()
                        )
                        upload(location.latitude.toString(), location.longitude.toString())
                        // Stopping here turns the periodic stream into one reported fix per start.
                        mLocationClient.stopLocation()
                    }
                }

            }
        })
        mLocationClient.setLocationOption(option)
        mLocationClient.stopLocation()
        mLocationClient.startLocation()
        // observeForever has no lifecycle owner, so this observer stays registered for the life of
        // the process.
        AppVM.isForeground.observeForever {
            if(it == true) {
                start()
            }
        }
    }

    fun start(){
        mLocationClient.startLocation()
    }

    fun upload(lat:String, lon:String){
        // The response is awaited but neither checked nor reflected in locationData.
        GlobalScope.launch {
            "user/syncDeviceInfo".http()
                .params(
                    mapOf(
                        "latitude" to lat,
                        "longitude" to lon,
                        "deviceId" to DeviceUtils.getUniqueDeviceId()
                    ),
                    true
                ).post<BaseResponse<Any>>().await()
        }
    }
}
