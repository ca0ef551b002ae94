/*
 * Abstract base for native plugins, each owning a MethodChannel named by its id. Incoming calls go
 * through dispatchMethodCall, which drops calls addressed to another id, answers the "init"
 * handshake by marking the plugin ready and calling onFlutterReady, and hands everything else to
 * the subclass's onMethodCall. Outgoing calls and delayed work run on the main thread through the
 * registrar's context.
 */
package com.meltara.flutter.plugins

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import org.jetbrains.anko.runOnUiThread

/**
 * 插件基类
 */
abstract class Plugin(
        var id: String,
        var registrar: PluginRegistry.Registrar
) : Application.ActivityLifecycleCallbacks {

    private var flutterMethodChannel: MethodChannel? = MethodChannel(registrar.messenger(), id)
    fun runOnUiThread(callback: (context: Context) -> Unit) = context().runOnUiThread {
        callback(this)
    }

    private var handler: Handler? = null
    /**
     * The Handler is created lazily on the main looper at first use; after dispose() clears it,
     * the next postDelay creates a fresh one.
     */
    fun postDelay(delay: Long = 100, block: () -> Unit) {
        if (handler == null) {
            handler = Handler(context().mainLooper)
        }
        runOnUiThread {
            handler?.postDelayed({
                block()
            }, delay)
        }
    }

    fun postDelay(delay: Long = 100, runnable: Runnable) {
        if (handler == null) {
            handler = Handler(context().mainLooper)
        }
        runOnUiThread {
            handler?.postDelayed(runnable, delay)
        }
    }

    /**
     * Only the current handler's queue is searched, and lambdas from the other postDelay are
     * wrapped, so they cannot be removed here.
     */
    fun removePost(runnable: Runnable) {
        handler?.removeCallbacks(runnable)
    }

    /**
     * 获取 context
     */
    fun context(): Context {
        return registrar.context()
    }

    /**
     * 获取 Activity
     */
    fun activity(): Activity? {
        return registrar.activity()
    }

    /**
     * 调用 flutter 方法
     */
    open fun flutterInvoke(method: String, params: MutableMap<Any, Any>? = mutableMapOf()) {
        runOnUiThread {
            // A null params map is replaced by an empty one, so Flutter always receives a map.
            flutterMethodChannel?.invokeMethod(method, params ?: mutableMapOf<Any, Any>())
        }
    }

    /**
     * ##FlutterHandlerInner
     * flutter侧调用native执行，内部分配
     */
    open fun dispatchMethodCall(methodCall: MethodCall, result: MethodChannel.Result) {
        val myId = methodCall.argument<String>("id") ?: ""
        // Calls whose "id" argument differs from this plugin's id are answered notImplemented and
        // go no further.
        if (myId != id) {
            result.notImplemented()
            return
        }

        if ("init" == methodCall.method) {
            // isReady is set and the reply sent before onFlutterReady runs, so the hook already
            // sees isReady() as true.
            isReady = true
            result.success(mutableMapOf("id" to id))
            onFlutterReady()
            return
        }

        onMethodCall(methodCall, result)
    }

    abstract fun onFlutterReady()

    abstract fun onMethodCall(methodCall: MethodCall, result: MethodChannel.Result)

    open fun pluginName() = id

    private var isReady = false
    open fun isReady() = isReady

    open fun dispose() {
        handler = null
    }

    override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {

    }

    override fun onActivityDestroyed(activity: Activity?) {

    }

    override fun onActivityPaused(activity: Activity?) {

    }

    override fun onActivityResumed(activity: Activity?) {

    }

    override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {

    }

    override fun onActivityStarted(activity: Activity?) {

    }

    override fun onActivityStopped(activity: Activity?) {

    }
}
