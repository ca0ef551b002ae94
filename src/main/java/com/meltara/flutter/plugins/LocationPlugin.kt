/*
 * Feeds Tencent location fixes and a barometer-derived altitude to Flutter through a method
 * channel. onFlutterReady builds the request, starts updates and registers a connectivity
 * receiver. Each fix in onLocationChanged stops updates, so every start yields one callback that
 * pushes the cached fix to Dart as "onLocation". A missing fix or one without an address schedules
 * another start. The companion's aMapLocation and altitude are shared by all instances, and start
 * does nothing until onFlutterReady has created the manager.
 */
package com.meltara.flutter.plugins

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.ConnectivityManager
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.meltara.flutter.plugins.ext.tryCatch
import com.tencent.map.geolocation.TencentLocation
import com.tencent.map.geolocation.TencentLocationListener
import com.tencent.map.geolocation.TencentLocationManager
import com.tencent.map.geolocation.TencentLocationRequest
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.pow

class LocationPlugin(id: String, registrar: PluginRegistry.Registrar) :
    Plugin(id, registrar), TencentLocationListener {
    companion object {
        /**
         * Holds only fixes with a non-empty address and is never reset to null here, so it
         * outlives dispose.
         */
        var aMapLocation: TencentLocation? = null
        /**
         * Zero or below means unknown. The first positive pressure reading sets it, and otherwise
         * the first positive fix altitude does.
         */
        var altitude = 0.0 //海拔 气压计算
    }

    /**
     * Nullable because the service lookup may return null. Every sensor call below is a safe call
     * for that reason.
     */
    private var sensorManager = context().getSystemService(Context.SENSOR_SERVICE) as SensorManager?

    override fun onActivityResumed(activity: Activity?) {
        if (isReady()) start()

    }

    fun registerPressureListener() {
        if (sensorManager == null) return
        // Devices without a pressure sensor skip registration, leaving altitude to come from
        // location fixes only.
        val pressureSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_PRESSURE)
        if (pressureSensor != null) {
            //有气压传感器
            sensorManager?.registerListener(pressureListener, pressureSensor, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    var pressureListener = object : SensorEventListener {
        override fun onAccuracyChanged(p0: Sensor?, p1: Int) {

        }

        override fun onSensorChanged(sensorEvent: SensorEvent) {
            // 1.获取传递的参数
            var pressureValue = sensorEvent.values[0]
            // 气压保留两位小数后换算海拔
            val format = DecimalFormat("0.00", DecimalFormatSymbols(Locale.US))
            val s = format.format(pressureValue)
            altitude = 44330000.0 * (1.0 - (s.toDouble() / 1013.25).pow(0.00019029495718363463))
            LogUtils.d("海拔>>>$altitude")
            // The first positive altitude ends sensor listening. Each NetworkPlugin is then
            // notified on the UI thread, and any exception while iterating is swallowed.
            if (altitude > 0) {
                unRegisterPressureListener()
                try {
                    PluginsManager.plugins.values.forEach { plugin ->
                        if (plugin is NetworkPlugin) runOnUiThread { plugin.onNetworkInfoChange() }
                    }
                } catch (e: Exception) {
                }
            }
        }

    }

    fun unRegisterPressureListener() {
        sensorManager?.unregisterListener(pressureListener)
    }

    @SuppressLint("MissingPermission")
    override fun onMethodCall(methodCall: MethodCall, result: MethodChannel.Result) {
        when (methodCall.method) {
            "location" -> {
                // The reply is immediate. With no cached fix this returns an empty map and starts
                // updates, so the data arrives later via "onLocation". With a cache it stops
                // updates and returns the cached fix.
                if (aMapLocation == null) start()
                else stop()
                result.success(locationInfo(aMapLocation))
            }
            "dispose" -> {
                dispose()
                result.success(mutableMapOf("id" to id))
            }
            "stop" -> {
                stop()
                result.success(mutableMapOf("id" to id))
                // Stopping also ends pressure sampling. "start" below turns it back on, and a new
                // reading can then overwrite altitude.
                unRegisterPressureListener()
            }
            "start" -> {
                LogUtils.d("location start")
                start()
                result.success(mutableMapOf("id" to id))
                registerPressureListener()
            }
            "startPressure" -> {
                registerPressureListener()
                result.success(mutableMapOf("id" to id))
            }
            else -> result.notImplemented()
        }
    }

    private var mLocationManager: TencentLocationManager? = null

    override fun onFlutterReady() {
        LogUtils.d("onLocaiton 开始定位。。。。。")
        // 隐私政策 这个一定要在 TencentLocationManager.getInstance() 执行之前
        TencentLocationManager.setUserAgreePrivacy(true)
        mLocationManager = TencentLocationManager.getInstance(registrar.activity()?.application)

        // The request must exist before start() runs on the next lines, because start passes it to
        // the manager.
        request = TencentLocationRequest.create()
        // 设置定位时间间隔 最小1s 值大于1000ms 否则设置不生效。
        request.interval = 10000
        // 设置地址信息，有地址信息才会进行反地址解析，否则只返回位置坐标。
        request.requestLevel = 3
        // 设置是否允许GPS、方向及室内定位
        request.setAllowGPS(true)
        request.isAllowDirection = true
        request.isIndoorLocationMode = true
        // 设置指定期望的定位结果类型。设置之后，仅当获取到改类型的定位结果才会回调，设置为0则不生效，默认为0
        request.setLocMode(10)
        // 设置将GPS作为首要定位providor选择的最重要的因素
        request.setGpsFirst(true)
        // GPS优先定位的超时时间
        request.setGpsFirstTimeOut(5000)
        mLocationManager?.setDeviceID(registrar.activity()?.application, DeviceUtils.getAndroidID())


        start()

        //初始化广播
        context().registerReceiver(networkChangeReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    private lateinit var request: TencentLocationRequest


    /**
     * A null fix gives an empty map, so Dart sees no keys at all. The three detail and error
     * fields are always empty strings, and altitude comes from the companion rather than from the
     * fix.
     */
    private fun locationInfo(it: TencentLocation?): MutableMap<Any, Any> = when (it) {
        null -> mutableMapOf()
        else -> mutableMapOf(
            "latitude" to it.latitude,
            "longitude" to it.longitude,
            "accuracy" to it.accuracy.toDouble(),
            "address" to it.address,
            "country" to it.nation,
            "province" to it.province,
            "city" to it.city,
            "district" to it.district,
            "street" to it.street,
            "streetNum" to it.streetNo,
            "cityCode" to it.cityCode,
            "adCode" to it.getadCode(),
            "locationDetail" to "",
            "errorCode" to "",
            "errorInfo" to "",
            "altitude" to altitude,
            "locationType" to it.indoorLocationType,
        )
    }

    private fun start() {
        LogUtils.d("location start")
        // Before onFlutterReady, mLocationManager is null. The safe call then skips evaluating its
        // argument, so the lateinit request is never read and cannot throw.
        mLocationManager?.requestLocationUpdates(request, this)
    }

    private fun stop() {
        LogUtils.d("location stop ${mLocationManager == null}")
        mLocationManager?.removeUpdates(this)
    }

    override fun dispose() {
        super.dispose()
        // Dart's "dispose" leaves the plugin registered, so PluginsManager disposes it again.
        tryCatch { context().unregisterReceiver(networkChangeReceiver) }
        stop()
    }

    /**
     * Counts consecutive fixes that lack an address. It resets on an addressed fix or on a network
     * reconnect, capping retries at 15 per run.
     */
    var retryCount = 0

    override fun onLocationChanged(location: TencentLocation?, error: Int, reason: String?) {
        // With no fix, nothing is sent to Dart and start is retried after 2 s.
        if (location == null) {
            postDelay(2000) {
                start()
            }
            return
        }
        // This retry does not return early. Updates are still stopped below and Dart still
        // receives the previous cached fix, or an empty map. After 15 misses, no further start is
        // scheduled.
        if (location.address.isNullOrEmpty()) {
            if (retryCount < 15) {
                retryCount++
                postDelay(1000) {
                    start()
                }
            }
        }

        if (!location.address.isNullOrEmpty()) {
            aMapLocation = location
            retryCount = 0
        }
        // A fix's altitude only fills the gap when no positive barometer value exists yet.
        if (location.altitude > 0 && altitude <= 0) {
            altitude = location.altitude
        }

        // Removing updates after every fix turns the 10 s interval into a one-shot request.
        // Pending delayed starts re-register afterwards.
        stop()
        LogUtils.d("onLocaiton ${location} ${location.accuracy} ==${location.altitude}  ${location.altitude} ${PluginsManager.plugins.keys}")
        flutterInvoke("onLocation", locationInfo(aMapLocation))
    }

    /**
     * A single Runnable instance lets removePost cancel a pending network-triggered start. The
     * lambdas passed to postDelay elsewhere cannot be cancelled this way.
     */
    val runnable = Runnable { start() }

    private val networkChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            LogUtils.d("onReceive ${NetworkUtils.isConnected()}")
            // Repeated connectivity broadcasts within 1 s collapse into one start, because each
            // one cancels the pending runnable before posting it again.
            if (NetworkUtils.isConnected()) {
                retryCount = 0
                removePost(runnable)
                postDelay(1000L, runnable)
            }
        }
    }

    /**
     * Status updates are only logged and change no state.
     */
    override fun onStatusUpdate(p0: String?, p1: Int, p2: String?) {
        LogUtils.d("onLocaiton ${p0}  ${p1}  $p2")

    }


}
