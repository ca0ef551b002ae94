/*
 * Connects a Flutter method channel to the device's network functions. onMethodCall sends each
 * method name down one of three paths: a new worker thread, a listener given to the order,
 * operator or report library, or a direct reply. Callbacks are passed through runOnUiThread before
 * they answer. closeLogin sets phone and the operator query sets operator; netInfo reads both
 * together with ssopData, and onNetworkInfoChange pushes the result to Dart and broadcasts it.
 * onFlutterReady creates the phone-state listeners and registers the receiver. dispose tears these
 * down along with the diagnose thread and the scsp instance.
 */
package com.meltara.flutter.plugins

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import com.blankj.utilcode.util.ShellUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.ToNumberPolicy
import com.meltara.basis.function.operator.OnOperatorListener
import com.meltara.basis.function.operator.data.OperatorData
import com.meltara.basis.function.strategy.data.StrategyData
import com.meltara.flutter.plugins.cellular.MyPhoneStateListener
import com.meltara.flutter.plugins.cellular.SlotInfo
import com.meltara.flutter.plugins.diagnose.DNS
import com.meltara.flutter.plugins.diagnose.DiagnoseConfig
import com.meltara.flutter.plugins.diagnose.MobileConnect
import com.meltara.flutter.plugins.diagnose.MobileNetType
import com.meltara.flutter.plugins.diagnose.MobileSignal
import com.meltara.flutter.plugins.diagnose.Ping
import com.meltara.flutter.plugins.diagnose.PingDNS
import com.meltara.flutter.plugins.diagnose.PingGateway
import com.meltara.flutter.plugins.diagnose.SpeedTest
import com.meltara.flutter.plugins.diagnose.WifiChannel
import com.meltara.flutter.plugins.diagnose.WifiConnect
import com.meltara.flutter.plugins.diagnose.WifiSignal
import com.meltara.flutter.plugins.model.SSOPInfo
import com.meltara.flutter.plugins.utils.DialogUtil
import com.meltara.flutter.plugins.utils.WifiUtil
import com.meltara.landeivces.LanDevices
import com.meltara.scsp.ISCSP
import com.meltara.sqmp.SQMP
import com.meltara.ssop.function.product.OnProductListener
import com.meltara.ssop.function.product.data.ProductData
import com.meltara.ssop.function.speedup.OnSpeedupListener
import com.meltara.ssop.function.speedup.data.SpeedupData
import com.meltara.ssop.function.stopspeedup.OnStopSpeedupListener
import com.meltara.ssop.function.trail.OnTrailListener
import com.meltara.ssop.function.verify.OnVerifyListener
import com.meltara.wifiinfo.ScanWIFiBean
import com.meltara.wifiinfo.WifiInfo
import com.meltara.wifiinfo.WifiInfoBean
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * 网络工具、双卡信号、宽带提速订单、质量上报、诊断、WiFi 建议与一键登录。
 * The work runs in the helpers beside this file: tasks on worker threads, replies on the UI thread.
 */
class NetworkPlugin(id: String, registrar: PluginRegistry.Registrar) : Plugin(id, registrar),
    SlotInfo.OnRefreshPhoneInfo {

    /**
     * Static helpers that take every value through Ref.ObjectRef holders, so a worker-thread task
     * and the callback it posts share the same list, latch or slot.
     */
    companion object {
        // the order server's status query, as ssop names its query endpoint
        const val queryUrl = "http://api.example/client_api/speedup/query"

        /**
         * lanDevices: scans the Wi-Fi's /24 and replies with the devices; a scan that has not
         * called back within timeout ms (it never does off Wi-Fi) is let go, and what is known is
         * replied.
         */
        @JvmStatic
        fun scanLanDevices(lanDevices: Ref.ObjectRef<*>, plugin: NetworkPlugin, result: MethodChannel.Result,
                       devices: Ref.ObjectRef<*>, done: Ref.ObjectRef<*>, timeout: Int) {
            val scan = lanDevices.element as LanDevices
            val latch = done.element as CountDownLatch
            // The callback maps each device to four keys, stores the list in devices and opens the
            // latch. The latch is the only signal that devices now holds the scan's list.
            scan.scanDevices { list ->
                (devices as Ref.ObjectRef<Any>).element = list.map {
                    mapOf("device" to it.device, "ip" to it.ip, "mac" to it.mac, "status" to it.status)
                }
                latch.countDown()
            }
            // await returns false when timeout ms pass first. For example, with onMethodCall's
            // default of 30000, a scan still running after 30 s is released, and devices is
            // replied as it stands, still the empty list seeded by the caller.
            if (latch.await(timeout.toLong(), TimeUnit.MILLISECONDS)) {
                plugin.runOnUiThread(LanDevicesResultCallback(result, plugin, devices))
            } else {
                scan.release()
                plugin.runOnUiThread(LanDevicesCallback(result, plugin, devices))
            }
        }

        /**
         * neighbor: the neighbour cells of the SIM in slot slotIndex (0 or 1); another index has
         * no slot of its own and gets none.
         */
        @JvmStatic
        fun replyNeighborCells(slot: Ref.ObjectRef<*>, plugin: NetworkPlugin, cells: Ref.ObjectRef<*>, slotIndex: Int,
                       data: Ref.ObjectRef<*>, result: MethodChannel.Result) {
            (data as Ref.ObjectRef<Any>).element = (slot.element as SlotInfo).convertMapData()
            // When INDEX differs from the index asked for, cells is handed on unchanged, still the
            // empty mutable list seeded in onMethodCall.
            if ((data.element as Map<*, *>)["INDEX"] == slotIndex) {
                (cells as Ref.ObjectRef<Any?>).element = (data.element as Map<*, *>)["CELLS"]
                plugin.runOnUiThread(NeighborResultCallback(result, plugin, cells as Ref.ObjectRef<MutableList<Map<Any, Any>>>))
            } else {
                plugin.runOnUiThread(NeighborCallback(result, plugin, cells))
            }
        }
    }

    /**
     * LONG_OR_DOUBLE turns numbers in untyped maps into Long when integral and Double otherwise. A
     * JSON 3 becomes 3L rather than Gson's default 3.0, and this shapes the maps that netInfo and
     * wifiInfo send.
     */
    val gson: Gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

    // 一键登录得到的手机号
    var phone = ""
    /**
     * Starts as an empty SSOPInfo.Data, so netInfo answers with its defaults until an order query
     * has filled it.
     */
    var ssopData = SSOPInfo.Data()
    var strategyData: StrategyData? = null
    /**
     * Null until the operator query succeeds; until then netInfo serializes a default
     * OperatorData.
     */
    private var operator: OperatorData? = null

    /**
     * One SlotInfo per SIM slot, 0 and 1, each reporting to onRefresh. neighbor and shareSignInfo
     * pick slotInfo1 for index 0 and slotInfo2 for any other value.
     */
    val slotInfo1 = SlotInfo(context(), 0, this)
    val slotInfo2 = SlotInfo(context(), 1, this)
    /**
     * Empty until onFlutterReady builds one listener per slot, so dispose before that point
     * disposes none.
     */
    private var phoneStateListeners = listOf<MyPhoneStateListener>()

    /**
     * One instance serves the product, speed-up, trial, stop, verify and operator calls; dispose
     * releases it.
     */
    private val scsp = ISCSP.newInstance()

    // 诊断项在这里运行：它们会阻塞（ping、DNS），信号监听又需要 Looper
    private val diagnoseThread = HandlerThread("diagnose").apply { start() }

    /**
     * Turns the app's own login and notification broadcasts into Dart calls. onNotify carries the
     * "time" stored in the notify preferences, or 0 when none is stored.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.meltara.jgautch" -> flutterInvoke("onAuthLogin")
                "com.meltara.jgautch.phoneLogin" -> flutterInvoke("onPhoneLogin")
                "com.meltara.notify" -> flutterInvoke("onNotify", mutableMapOf("time" to
                        context.getSharedPreferences("com.meltara.notify", Context.MODE_PRIVATE).getLong("time", 0)))
            }
        }
    }

    override fun onFlutterReady() {
        phoneStateListeners = listOf(MyPhoneStateListener(slotInfo1, context()), MyPhoneStateListener(slotInfo2, context()))
        // Only these three actions reach onReceive; an action handled there but missing from the
        // filter would never arrive.
        val filter = IntentFilter("com.meltara.jgautch").apply {
            addAction("com.meltara.jgautch.phoneLogin")
            addAction("com.meltara.notify")
        }
        // From API 33 a receiver must state whether it is exported; this one takes only the app's
        // own broadcasts.
        if (Build.VERSION.SDK_INT >= 33) {
            context().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context().registerReceiver(receiver, filter)
        }
    }

    /** A slot's SIM, network, signal and cells, after each change (on the slot's own thread). */
    override fun onRefresh(params: MutableMap<Any, Any>) {
        flutterInvoke("onPhoneInfo", params)
    }

    /**
     * Each branch answers result once. Blocking work (ping, DNS check, traceroute, LAN scan, shell
     * command, sign-file export) runs on a new thread, so onMethodCall returns at once.
     */
    override fun onMethodCall(methodCall: MethodCall, result: MethodChannel.Result) {
        when (methodCall.method) {
            "ping" -> thread(block = PingTask(Ref.ObjectRef(), methodCall.argument("ip")!!,
                    methodCall.argument("count") ?: 4, methodCall.argument("v6") ?: false, this, result))
            "dnsCheck" -> thread(block = DnsCheckTask(methodCall.argument("targetIp")!!,
                    methodCall.argument("serviceIp")!!, this, result))
            "tracerouteOnu" -> thread(block = TracerouteOnuTask(methodCall.argument("ip")!!,
                    methodCall.argument("count") ?: 5, this, result))
            "lanDevices" -> Thread(LanDevicesTask(ref(LanDevices(context())), this, result, ref(listOf<Any>()),
                    ref(CountDownLatch(1)), methodCall.argument("timeout") ?: 30000)).start()
            "neighbor" -> {
                // A missing slotIndex means slot 0. Any other value picks slotInfo2, while
                // replyNeighborCells still compares against the value that was asked for.
                val slotIndex = methodCall.argument<Int>("slotIndex") ?: 0
                Thread(NeighborTask(ref(if (slotIndex == 0) slotInfo1 else slotInfo2), this,
                        ref(mutableListOf<Any>()), slotIndex, Ref.ObjectRef<Any>(), result)).start()
            }
            "runCmd" -> {
                // Taken on the calling thread before the worker starts, so RunCmdCallback receives
                // the moment of the call, not the moment the command began.
                val time = Ref.LongRef().apply { element = System.currentTimeMillis() }
                val commandResult = Ref.ObjectRef<ShellUtils.CommandResult>()
                thread {
                    // The false argument makes execCmd run the command without root.
                    commandResult.element = ShellUtils.execCmd(methodCall.argument<String>("cmd"), false)
                    runOnUiThread(RunCmdCallback(result, this, commandResult, time))
                }
            }
            "exportSignFile" -> thread(block = ExportSignFileTask(this, methodCall.argument("slotIndex") ?: 0,
                    methodCall.argument<Number>("startTime")?.toLong() ?: 0L, result))
            "shareSignInfo" -> {
                val slotInfo = if (methodCall.argument<Int>("slotIndex") ?: 0 == 0) slotInfo1 else slotInfo2
                // The export runs on the calling thread, and the reply is true without waiting for
                // any share outcome.
                ExportTextTask(slotInfo.exportSignInfo(), this)()
                MethodCallTrueCallback(result, this)()
            }
            "querySSOP" -> querySSOP { result.success(mutableMapOf("id" to id, "data" to netInfo())) }
            "netInfo" -> result.success(mutableMapOf("id" to id, "data" to netInfo()))
            "product" -> scsp.getProduct(context(), object : OnProductListener {
                override fun onGetProductStart() {}
                override fun onGetProductSuccess(products: List<ProductData>) =
                    runOnUiThread(ProductSuccessCallback(result, this@NetworkPlugin, products))
                override fun onGetProductFail(code: Int, msg: String?) = runOnUiThread(ProductFailCallback(result, code, msg))
            })
            "speedUp" -> scsp.startSpeedup(context(), object : OnSpeedupListener {
                override fun onSpeedupStart() {}
                // A successful speed-up or trial first reloads the order state. Dart's success
                // reply comes only once querySSOP calls back, so it sees the refreshed netInfo.
                override fun onSpeedupSuccess(data: SpeedupData) =
                    querySSOP { runOnUiThread(SpeedUpSuccessCallback(result, this@NetworkPlugin)) }
                override fun onSpeedupFail(code: Int, msg: String?) =
                    runOnUiThread(SpeedUpFailCallback(result, code, msg, this@NetworkPlugin))
            })
            "trialSpeedUp" -> scsp.startTrail(context(), object : OnTrailListener {
                override fun onTrailStart() {}
                override fun onTrailSuccess(data: SpeedupData) =
                    querySSOP { runOnUiThread(TrialSpeedUpSuccessCallback(result, this@NetworkPlugin)) }
                override fun onTrailFail(code: Int, msg: String?) =
                    runOnUiThread(TrialSpeedUpFailCallback(result, code, msg, this@NetworkPlugin))
            })
            "stopSpeedUp" -> scsp.startStopSpeedup(context(), object : OnStopSpeedupListener {
                override fun onStopSpeedupStart() {}
                // Stop and verify call their callbacks directly rather than through runOnUiThread;
                // on stop success the true reply also waits for the order query.
                override fun onStopSpeedupSuccess(data: SpeedupData) = querySSOP { MethodCallTrueCallback(result, this@NetworkPlugin)() }
                override fun onStopSpeedupFail(code: Int, msg: String?) = MethodCallFalseCallback(result, this@NetworkPlugin)()
            })
            "verify" -> scsp.startVerify(context(), object : OnVerifyListener {
                override fun onVerifyStart() {}
                override fun onVerifySuccess(data: SpeedupData) = MethodCallTrueCallback(result, this@NetworkPlugin)()
                override fun onVerifyFail(code: Int, msg: String?) = MethodCallFalseCallback(result, this@NetworkPlugin)()
            })
            "queryOperator" -> {
                // The reply carries only the id and goes out at once; the operator arrives later,
                // and RefreshCallback is posted to the UI thread.
                queryOperator(methodCall.argument("retryCount") ?: 3)
                result.success(mutableMapOf("id" to id))
            }
            "report" -> {
                // The three empty holders are for the listener to fill; data is an empty map when
                // Dart sends none, and the reply does not wait for the report.
                SQMP.newInstance().start(context(), ReportSQMPListener(Ref.ObjectRef(), Ref.ObjectRef(), Ref.ObjectRef(),
                        this, methodCall.argument<Map<Any, Any>>("data") ?: mapOf()))
                result.success(mutableMapOf("id" to id))
            }
            "diagnose" -> diagnose(methodCall, result)
            "wifiInfo" -> {
                val info = WifiInfo.newInstance(context()).wifiInfo()
                // Gson leaves out anonymous subclasses, as WifiInfo builds its beans: name their classes
                val tree = gson.toJsonTree(info, WifiInfoBean::class.java).asJsonObject
                // scans is replaced: each scan is serialized with ScanWIFiBean named, as the top
                // level was with WifiInfoBean. A null scans list gives an empty array.
                tree.add("scans", JsonArray().apply { info.scans?.forEach { add(gson.toJsonTree(it, ScanWIFiBean::class.java)) } })
                // Reading the tree back yields plain maps, lists and LONG_OR_DOUBLE numbers for
                // the channel to encode.
                result.success(mutableMapOf("id" to id, "data" to gson.fromJson(tree, Map::class.java)))
            }
            "wifiHas5G" -> booleanReply(result, WifiUtil.currentWifiHas5Ghz(context()) != null)
            "setWifiEnabled" -> booleanReply(result, WifiUtil.setWifiEnabled(context(), methodCall.argument("enabled") ?: true))
            "isWifiEnabled" -> booleanReply(result, WifiUtil.getWifiEnable())
            "showLoading" -> {
                DialogUtil.show(activity())
                result.success(mutableMapOf("id" to id))
            }
            "hideLoading" -> {
                DialogUtil.close()
                result.success(mutableMapOf("id" to id))
            }
            "login" -> {
                // Starting an activity from a context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK.
                context().startActivity(Intent(context(), JGAuthActivity::class.java)
                        .putExtra("type", methodCall.argument<String>("type"))
                        .putExtra("phone", methodCall.argument<String>("phone"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                result.success(mutableMapOf("id" to id))
            }
            "closeLogin" -> {
                // A missing phone argument keeps the number already known.
                phone = methodCall.argument("phone") ?: phone
                context().sendBroadcast(Intent("com.meltara.login"))
                // The reply goes out before querySSOP, so Dart is not held up by the order query,
                // which runs with the empty default callback.
                result.success(mutableMapOf("id" to id))
                querySSOP()
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Wraps a value in a fresh Ref.ObjectRef, the holder form the tasks and companion helpers
     * share.
     */
    private fun <T> ref(value: T) = Ref.ObjectRef<T>().apply { element = value }

    private fun booleanReply(result: MethodChannel.Result, value: Boolean) =
        if (value) MethodCallTrueCallback(result, this)() else MethodCallFalseCallback(result, this)()

    /**
     * diagnose {key, params, titles: {"<result id>": [resType, message]}}: the item's verdict,
     * DiagnoseInfo.toMutable(); an unknown key is not implemented.
     */
    private fun diagnose(methodCall: MethodCall, result: MethodChannel.Result) {
        val key = methodCall.argument<Int>("key")
        // All eleven items are built on each call, and only the one whose key() equals key is
        // kept; the others are discarded without running.
        val item = listOf(MobileConnect(context()), MobileNetType(context()), MobileSignal(context()), WifiConnect(context()),
                WifiChannel(context()), WifiSignal(context()), PingGateway(context()), PingDNS(context()), DNS(context()),
                SpeedTest(context()), Ping(context())).firstOrNull { it.key() == key } ?: return result.notImplemented()
        // Missing titles mean an empty map.
        val titles = methodCall.argument<Map<Any, List<Any>>>("titles") ?: mapOf()
        // titles keys arrive as strings and become ints; a value's first element is the resType
        // and its second the message. For example, {"3": [1, "ok"]} becomes 3 to (1, "ok"). A
        // non-numeric key or a list shorter than two throws here, before anything is posted.
        item.config = DiagnoseConfig(item.key(), JSONObject(methodCall.argument<Map<Any, Any>>("params") ?: mapOf<Any, Any>()),
                titles.entries.associate { it.key.toString().toInt() to Pair(it.value[0] as Int, it.value[1] as String) }.toMutableMap())
        // The item runs on diagnoseThread, so its verdict is sent back through the UI thread.
        item.listenr = { runOnUiThread { _ -> result.success(it.toMutable()) } }
        // Every item is posted to the one diagnose looper, so items run one at a time in call
        // order, and a slow ping or speed test delays the next diagnose reply.
        Handler(diagnoseThread.looper).post { item.run() }
    }

    /** Blocking GET of url, its JSON answer as cls; null when there is none. */
    fun <T> request(url: String, timeout: Int, cls: Class<T>): T? {
        // Any failure gives null: a bad URL, a connect or read timeout, an HTTP error status
        // (getInputStream throws on 4xx and 5xx) or bad JSON. An empty body also gives null from
        // fromJson.
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            // The same timeout bounds connecting and each read separately, so a slow answer can
            // take longer than timeout in total.
            connection.connectTimeout = timeout
            connection.readTimeout = timeout
            connection.inputStream.reader().use { gson.fromJson(it, cls) }
        } catch (e: Exception) {
            null
        }
    }

    /** The broadband order state from the order server, then callBack on the UI thread. */
    fun querySSOP(retryCount: Int = 3, callBack: (SSOPInfo.Data) -> Unit = QuerySSOPEmptyCallback) {
        // With a count of 3 a retry task starts; at 0 or below the current ssopData is replied
        // without a request.
        if (retryCount > 0) {
            thread(block = QuerySSOPRetryTask(this, retryCount, callBack))
        } else {
            // no answer after the last try: the state known so far
            runOnUiThread { callBack(ssopData) }
        }
    }

    /** The carrier of this network's IP, into netInfo; tried again a second after a failure. */
    fun queryOperator(retryCount: Int) {
        // At zero or below, retrying ends quietly and operator keeps its last value.
        if (retryCount <= 0) return
        scsp.getOperator(context(), object : OnOperatorListener {
            override fun onGetOperator() {}
            override fun onGetOperatorSuccess(data: OperatorData) {
                // Set before RefreshCallback is posted, so anything it reads from netInfo already
                // includes the new operator.
                operator = data
                runOnUiThread(RefreshCallback(this@NetworkPlugin))
            }
            override fun onGetOperatorCancel() {}
            override fun onGetOperatorFail(code: Int, msg: String?) = postDelay(1000, OperatorRetryCallback(this@NetworkPlugin, retryCount))
        })
    }

    /** The order state as Dart and App's notification read it; eTime in epoch ms. */
    fun netInfo(): MutableMap<Any, Any> = mutableMapOf(
        "phone" to phone,
        "hasOrder" to ssopData.hasOrder,
        "cDown" to ssopData.conDown,
        "mDown" to ssopData.mDown,
        "status" to ssopData.status,
        "eTime" to (runCatching { SimpleDateFormatFactory().parse(ssopData.eTime)!!.time }.getOrNull() ?: 0L),
        "istrail" to ssopData.istrail,
        "trail" to ssopData.trail,
        "pid" to ssopData.pid,
        "orderEnd" to ssopData.orderEnd,
        "ip" to ssopData.ip,
        "operator" to gson.fromJson(gson.toJsonTree(operator ?: OperatorData()), Map::class.java)
    )

    /**
     * One map per product with the five fields replied; m_down is renamed mDown.
     */
    fun productInfo(list: List<ProductData>): Any = list.map {
        mapOf("pid" to it.pid, "name" to it.name, "price" to it.price, "mDown" to it.m_down, "days" to it.days)
    }

    /** Pushes netInfo to Dart and to App's notification, and the slots' data again. */
    fun onNetworkInfoChange() {
        // Built once, so Dart and the broadcast get the same snapshot.
        val info = netInfo()
        flutterInvoke("onNetworkInfoChange", info)
        // JSONObject turns the map, including the nested operator map, into the text carried in
        // the "Data" extra.
        context().sendBroadcast(Intent("com.meltara.flutter_netcheck.notify").putExtra("Data", JSONObject(info).toString()))
        // Both slots are told to report again after the order state changes.
        slotInfo1.onChange(0)
        slotInfo2.onChange(0)
    }

    override fun dispose() {
        super.dispose()
        phoneStateListeners.forEach { it.dispose() }
        // The receiver is registered only in onFlutterReady, and unregistering one that never was
        // throws IllegalArgumentException; isReady guards against that.
        if (isReady()) context().unregisterReceiver(receiver)
        // quitSafely runs messages already due and drops later ones. A diagnose item already
        // posted still runs, but anything posted afterwards does not.
        diagnoseThread.quitSafely()
        scsp.release()
    }
}
