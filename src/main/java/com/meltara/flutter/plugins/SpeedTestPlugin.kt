/*
 * Runs a network speed test through the ISCSP SDK for a Flutter caller and replays its results at
 * a steady pace. A "start" call resets the per-test state, starts a Timer and, a second later, the
 * SDK. Each SDK callback becomes a named event on the shared events queue, and each raw progress
 * sample is expanded into several interpolated values. The Timer sends at most one queued event to
 * Flutter per backTime tick, so blank entries act as pauses. stop() cancels the Timer, releases
 * the SDK and empties the queue; it runs on "stop", on failure, on dispose and when the Timer
 * delivers onComplete.
 */
package com.meltara.flutter.plugins

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.meltara.basis.MeltaRa
import com.meltara.utils.BuildUtil
import com.meltara.scsp.ISCSP
import com.meltara.scsp.speedtest.OnSpeedTestListener
import com.meltara.scsp.speedtest.data.PrepareData
import com.meltara.scsp.speedtest.data.SpeedData
import com.meltara.ssmp.function.download.data.DownloadData
import com.meltara.ssmp.function.ping.data.PingData
import com.meltara.ssmp.function.upload.data.UploadData
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.util.LinkedList
import java.util.Timer
import java.util.TimerTask

class SpeedTestPlugin : Plugin {
    /**
     * True once the current test has ended or failed. It lets onFaile report only once, and it
     * cancels the SDK start that is still waiting in postDelay.
     */
    var isStoped = false
    /**
     * Set while a test runs so that a second "start" is ignored. It is cleared by stop, by SDK
     * cancel and by SDK finish.
     */
    var isTesting = false
    var timer: Timer? = null

    /**
     * Fails the running test when the device loses its connection or moves to a network type other
     * than the one recorded in lastNetworkType by start.
     */
    var networkChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            LogUtils.d("${!NetworkUtils.isConnected()} , ${lastNetworkType != NetworkUtils.getNetworkType()},$lastNetworkType")
            if (!NetworkUtils.isConnected() || lastNetworkType != NetworkUtils.getNetworkType()) {
                onFaile(-1, "")
            }
        }
    }

    /**
     * Events waiting for the Timer thread, in order. A pair whose name is empty is a one-tick
     * pause. Every access locks on the list itself.
     */
    var events = LinkedList<Pair<String, Map<Any, Any>?>>()
    /**
     * Interpolated speeds already sent as onProgress. They are reported again as "speeds" in the
     * matching onSuccess event.
     */
    var randomDownloadDatas = mutableListOf<Long>()
    var randomUploadDatas = mutableListOf<Long>()

    /**
     * Raw SDK progress samples. randomSpeed only reads the last two entries.
     */
    var originDownloadDatas = mutableListOf<Long>()
    var originUploadDatas = mutableListOf<Long>()

    /**
     * Expected counts of progress events. They are replaced in onSpeedTestPrepareSuccess and sent
     * to Flutter with onPrepare.
     */
    var downloadCount = 150L
    var uploadCount = 100L

    /**
     * Passed as both id arguments to MeltaRa.initialize in register.
     */
    private val spid = "YOUR_SP_ID"

    /**
     * Network type at the moment the current test started. It is updated only by start.
     */
    var lastNetworkType: NetworkUtils.NetworkType = NetworkUtils.getNetworkType()

    constructor(id: String, registrar: PluginRegistry.Registrar) : super(id, registrar)

    var scsp = ISCSP.newInstance()

    /**
     * Every handled method answers isSuccess true at once. The test's real outcome reaches Flutter
     * later through flutterInvoke events.
     */
    override fun onMethodCall(methodCall: MethodCall, result: MethodChannel.Result) {
        when (methodCall.method) {
            "testRegister" -> {
                register()
                result.success(mutableMapOf("isSuccess" to true))
            }
            "start" -> {
                start(methodCall.arguments as? Map<Any, Any?>)
                result.success(mutableMapOf("isSuccess" to true))
            }
            "stop" -> {
                stop()
                result.success(mutableMapOf("isSuccess" to true))
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    override fun onFlutterReady() {
        LogUtils.d("speedTestPlugin onFlutterReady")
        // The receiver is registered here and unregistered in dispose, so it lives as long as the
        // plugin.
        registrar.context().registerReceiver(networkChangeReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
    }

    internal fun onFaile(code: Int?, msg: String?) {
        // Only the first failure of a test is reported to Flutter. stop() still runs every time.
        if (!isStoped) {
            isStoped = true
            flutterInvoke("onFailure", mutableMapOf("code" to (code ?: -1), "msg" to (msg ?: "")))
        }
        stop()
    }

    private fun register() {

        // Any exception from initialization is swallowed, so "testRegister" still reports success.
        try {
            MeltaRa.initialize(
                registrar?.activity()?.application,
                spid,
                spid,
                BuildUtil.getUuid(registrar.context())
            )

        } catch (ignore: Exception) {
        }
    }

    private fun start(map: Map<Any, Any?>?) {

        if (isTesting) {
            LogUtils.d("正在测试~~~~~~~~~~")
            return
        }

        // isStoped is cleared first so that onFaile sends onFailure even when the previous test
        // had already stopped.
        if (!NetworkUtils.isConnected()) {
            isStoped = false
            onFaile(-1,"")
            return
        }

        isTesting = true
        isStoped = false
        lastNetworkType = NetworkUtils.getNetworkType()
        // An earlier test's samples are dropped, so that each test's speeds are its own.
        randomDownloadDatas.clear()
        randomUploadDatas.clear()
        originDownloadDatas.clear()
        originUploadDatas.clear()

        // Values that are missing or not an Int fall back to 100 ms.
        var backTime = (map?.get("backTime") as? Int) ?: 100  //返回的时间，默认100毫秒
        //最多不能超过1000毫秒
        backTime = if (backTime > 1000)
            1000
        else
            backTime

        val onlyDown = (map?.get("onlyDown") as? Boolean) ?: false//是否只进行下载测试，默认：false
        /**
         * 重新计算下载或者上传数据的个数
         */
        val randomCount = 1000 / backTime.toLong()


        // Any Timer left from an earlier test is cancelled so that two Timers never drain the same
        // queue.
        timer?.apply { cancel() }
        timer = Timer().also {
            it.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    // The emptiness check runs without the lock, so the locked poll can still
                    // return null. That case is checked below.
                    if (events.isNotEmpty()) {
                        val pair = synchronized(events) { events.poll() }
                        if (pair != null) {
                            if (!pair.first.isNullOrEmpty()) {
                                flutterInvoke(pair.first, pair.second?.toMutableMap())
                            }
                            // Delivering onComplete ends the test. stop() cancels this Timer and
                            // drops anything still queued.
                            if (pair.first == "onComplete") {
                                stop()
                            }
                        }
                    }
                }
            }, 0, backTime.toLong())
        }

        LogUtils.d("准备开始测试~~~~~~~~~~")

        // Ping watchdog. It is posted 7000 ms after ping starts and removed by ping success,
        // download start, SDK failure or cancel. If none of these arrive in time, the test fails
        // with "ping timeout".
        val runnable = Runnable { onFaile(-1, "ping timeout") }

        scsp = ISCSP.newInstance()
        // The SDK starts one second later. A stop or failure in that second sets isStoped and
        // skips the start.
        postDelay(1000) {
            if (!isStoped) {
                LogUtils.d("call startSpeedTest ")
                scsp.startSpeedTest(
                    context(),
                    null,
                    object : OnSpeedTestListener {
                        override fun onSpeedTestPrepareSuccess(prepareData: PrepareData) {

                            LogUtils.d("onSpeedTestPrepareSuccess  $prepareData")

                            // For example, 15 download samples at randomCount 10 means 150
                            // onProgress events.
                            downloadCount = prepareData.downloadNumbers * randomCount
                            uploadCount = prepareData.uploadNumbers * randomCount

                            addEvent("onPrepare", mutableMapOf("down" to downloadCount, "up" to uploadCount))
                        }

                        override fun onSpeedTestCancel() {
                            LogUtils.d("onSpeedTestCancel  ")

                            removePost(runnable)
                            isTesting = false
                        }

                        override fun onSpeedTestPingSuccess(pingData: PingData?) {
                            removePost(runnable)

                            LogUtils.d("ping Data $pingData")

                            // A missing ping result is reported as -1 in every field.
                            val data = pingData ?: PingData().apply {
                                minDelayTime = -1.0
                                maxDelayTime = -1.0
                                avgDelayTime = -1.0
                                shake = -1.0

                                lostRate = -1.0
                            }

                            addEvent("onSuccess", convertSSMPData(data, null).apply {
                                put("step", 1)
                            })

                        }

                        override fun onSpeedTestUploadStart() {
                            LogUtils.d("onSpeedTestUploadStart ")

                            // Each run of randomCount blank events pauses delivery for about one
                            // second. One run comes before the step's onStart and one comes after
                            // it.
                            addDelayEvent(randomCount)

                            addEvent("onStart", mutableMapOf("step" to 3))

                            addDelayEvent(randomCount)

                        }

                        override fun onSpeedTestUploadSuccess(uploadData: UploadData?) {
                            LogUtils.d("onSpeedTestUploadSuccess ")
                            addEvent("onSuccess", convertSSMPData(uploadData,randomUploadDatas).apply {
                                put("step", 3)
                            })
                        }

                        override fun onSpeedTestDownloadStart() {
                            LogUtils.d("onSpeedTestDownloadStart ")

                            removePost(runnable)

                            addDelayEvent(randomCount)
                            addEvent("onStart", mutableMapOf("step" to 2))
                            addDelayEvent(randomCount)
                        }

                        override fun onSpeedTestUploadProcess(uploadProcess: Long) {
                            LogUtils.d("onSpeedTestUploadProcess $uploadProcess")


                            // Each raw sample becomes randomCount values stepping from the
                            // previous sample up to this one. Each value is queued as onProgress
                            // and also kept.
                            originUploadDatas.add(uploadProcess)
                            randomSpeed(randomCount,originUploadDatas).forEach { process ->
                                addEvent("onProgress", mutableMapOf("step" to 3, "data" to process))
                                randomUploadDatas.add(process)
                            }
                        }

                        override fun onSpeedTestDownloadProcess(downloadProcess: Long) {
                            LogUtils.d("onSpeedTestDownloadProcess $downloadProcess")

                            originDownloadDatas.add(downloadProcess)
                            randomSpeed(randomCount,originDownloadDatas).forEach { process ->
                                addEvent("onProgress", mutableMapOf("step" to 2, "data" to process))
                                randomDownloadDatas.add(process)
                            }
                        }

                        override fun onSpeedTestDownloadSuccess(downloadData: DownloadData?) {
                            LogUtils.d("onSpeedTestDownloadSuccess")

                            addEvent("onSuccess", convertSSMPData(downloadData,randomDownloadDatas).apply {
                                put("step", 2)
                            })
                            // In download-only mode the test finishes here. onComplete is queued
                            // and the SDK is stopped, so no upload step follows.
                            if (onlyDown){
                                /**
                                 * 如果是只进行下载的数据的采集
                                 */
                                addEvent("onComplete",mutableMapOf())
                                scsp?.apply {
                                    stopSpeedTest()
                                    release()
                                }
                            }
                        }

                        override fun onSpeedTestPrepareStart() {
                            LogUtils.d("onSpeedTestPrepareStart ")

                        }

                        override fun onSpeedTestFinish(speedData: SpeedData?) {
                            LogUtils.d("onSpeedTestFinish $speedData  ")


                            /**
                             * 增加测试结束之前的延时处理
                             * 增加1000毫秒之前的延时
                             */
                            addDelayEvent(randomCount)

                            addEvent("onComplete",mutableMapOf())
                            isTesting = false
                        }

                        override fun onSpeedTestStart() {
                            addEvent("onPrepare",mutableMapOf())
                        }

                        override fun onSpeedTestFail(code: Int, msg: String?) {
                            LogUtils.d("onSpeedTestFail $code  $msg")

                            removePost(runnable)
                            onFaile(code, msg)
                        }

                        override fun onSpeedTestPingStart() {

                            // In download-only mode the ping is stopped at once, and neither
                            // onStart step 1 nor the watchdog is queued.
                            if (onlyDown){
                                scsp?.stopPingTest()
                            }else{
                                LogUtils.d("onSpeedTestPingStart")

                                addEvent("onStart", mutableMapOf("step" to 1))
                                postDelay(7000, runnable)
                            }
                        }


                    }
                )
            }
        }
    }

    internal fun addDelayEvent(delayCount: Long = 0) {
        // Adds delayCount blank events, each of which uses up one Timer tick.
        synchronized(events) { (0 until delayCount).forEach { t -> events.add(Pair("", null)) } }

    }

    /**
     * 添加事件
     */
    internal fun addEvent(name: String, params: Map<Any, Any>?) {
        synchronized(events) { events.add(Pair(name, params)) }
    }

    /**
     * Expands the newest sample into randomCount evenly spaced values, ending at that sample and
     * starting one step above the one before it (0 if there is none). For example, samples 200
     * then 500 with randomCount 10 give step 30 and the values 230, 260, …, 500. If the newest
     * sample is 0 or below, the result is randomCount zeros. originDatas must not be empty.
     */
    internal fun randomSpeed(randomCount: Long,originDatas: MutableList<Long>): MutableList<Long> {
        if (originDatas[originDatas.size - 1] <= 0)
            return (0..randomCount - 1).map { it ->
                return@map 0L
            }.toMutableList()

        val lastBefore = if (originDatas.size>1)
            originDatas[originDatas.size - 2]
        else  0L

        // Integer division, so a remainder is dropped. For example, 0 to 505 over 10 gives step
        // 50, and the values end at 500.
        var step = (originDatas[originDatas.size - 1]-lastBefore) / randomCount

        return (1..randomCount).map { it ->
            return@map lastBefore + it * step
        }.toMutableList()
    }

    /**
     * Wraps the SDK result under "ping", "down" or "up", depending on its type. Any other value,
     * including null, yields an empty map. Ping values are truncated to Int. "ospeeds" holds the
     * SDK's own samples, and "speeds" holds the interpolated list passed in.
     */
    internal fun convertSSMPData(data: Any?,randomDatas: MutableList<Long>?): MutableMap<Any, Any> {
        return mutableMapOf<Any, Any>().apply {
            when (data) {
                is PingData -> put("ping", mutableMapOf(

                    "min" to data.minDelayTime.toInt(),
                    "max" to data.maxDelayTime.toInt(),
                    "avg" to data.avgDelayTime.toInt(),
                    "mdev" to data.shake.toInt(),
                    "lostPack" to data.lostRate.toInt()
                ))
                is DownloadData -> put("down", mutableMapOf(
                    "min" to data.minSpeed,
                    "max" to data.maxSpeed,
                    "avg" to data.avgSpeed,
                    "ospeeds" to data.speeds.toList(),
                    "speeds" to randomDatas
                ))
                is UploadData -> put("up", mutableMapOf(
                    "min" to data.minSpeed,
                    "max" to data.maxSpeed,
                    "avg" to data.avgSpeed,
                    "ospeeds" to data.speeds.toList(),
                    "speeds" to randomDatas
                ))
            }
        }
    }

    private fun stop() {
        LogUtils.d("测试结束~~~~~~~~~~")

        // Safe to call more than once. Each step only stops, cancels or clears, and isStoped is
        // set last.
        isTesting = false
        scsp?.apply {
            stopSpeedTest()
            release()
        }
        timer?.apply {
            cancel()
        }

        events?.apply {
            synchronized(this) { clear() }
        }
        isStoped = true
    }

    override fun dispose() {
        stop()
        // The receiver is unregistered after stop so that a network change during teardown cannot
        // start another failure report.
        registrar.context().unregisterReceiver(networkChangeReceiver)
        super.dispose()
    }

}
