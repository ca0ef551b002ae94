/*
 * Routes calls from one Flutter method channel, "pls.manager", to native plugin instances that are
 * created on demand and keyed by generated ids. A "register" call builds an instance of a class in
 * pluginCls chosen by name and answers its id. "unRegister" disposes one instance by id, and every
 * other method is forwarded to the instance named by the call's "id" argument. The same plugins
 * map receives application-wide activity lifecycle callbacks, and it is emptied through dispose
 * when an activity named MainActivity is destroyed.
 */
package com.meltara.flutter.plugins

import android.app.Activity
import android.app.Application
import android.os.Bundle

import com.blankj.utilcode.util.LogUtils
import com.meltara.flutter.plugins.ext.uuid

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

object PluginsManager {
    /**
     * Live instances keyed by the id handed back to Dart. Inserts, removals and dispose lock on
     * this map, while the forwarding branch and the lifecycle callbacks read it without that lock.
     */
    var plugins: MutableMap<String, Plugin> = mutableMapOf()

    //插件列表
    val pluginCls = mutableListOf<Class<*>>(
        NetworkPlugin::class.java,
        LocationPlugin::class.java,
        SpeedTestPlugin::class.java,
        AMapViewPlugin::class.java,
        ChannelPlugin::class.java
    )

    /**
     * Matches the exact runtime class, so a subclass of cls is not found. With several instances
     * of one class, the first in the map's iteration order wins, and null means none is
     * registered.
     */
    fun findPlugin(cls: Class<*>): Plugin? {
        return plugins.values.firstOrNull { it.javaClass == cls }
    }

    /**
     * Calling this again installs a fresh handler under the same channel name. The lifecycle
     * listener is removed before it is added, so the Application never holds it twice.
     */
    fun register(registrar: PluginRegistry.Registrar) {
        LogUtils.d("==================PluginsManager begin register==================")

        val channel = MethodChannel(registrar.messenger(), "pls.manager")

        channel.setMethodCallHandler { methodCall, result ->
            when {
                "register" == methodCall.method -> {
                    // A missing name is null and never matches equals, so the call ends in
                    // notImplemented.
                    val name = methodCall.argument<String>("name")
                    LogUtils.d("==================register :$name==================")
                    // Match is case-insensitive on the simple class name. If nothing matches, the
                    // call answers notImplemented.
                    for (c in pluginCls) {
                        if (c.simpleName.equals(name, true)) {
                            val id = channel.uuid()
                            // Every class in pluginCls must have a public (String, Registrar)
                            // constructor, which receives the new id and the registrar in that
                            // order. Each call gets a new id, so registering one name twice gives
                            // two separate instances.
                            val plugin = c.getConstructor(
                                String::class.java,
                                PluginRegistry.Registrar::class.java
                            ).newInstance(id, registrar) as Plugin
                            synchronized(plugins) {
                                plugins[id] = plugin
                            }
                            result.success(id)
                            LogUtils.d("==================register :$name,${c.simpleName} success ==================")
                            return@setMethodCallHandler
                        }
                    }
                    result.notImplemented()
                }
                "unRegister" == methodCall.method -> {
                    try {
                        // A missing or empty id answers false. An id that is not in the map still
                        // answers true, because remove just returns null.
                        val id = methodCall.argument<String>("id").orEmpty()
                        if (id.isEmpty()) {
                            result.success(false)
                        } else {
                            synchronized(plugins) {
                                val plugin = plugins.remove(id)
                                plugin?.dispose()
                            }
                            result.success(true)
                        }
                    } catch (e: Exception) {
                        // A throw from dispose ends here and answers false, even though the entry
                        // was already removed.
                        result.success(false)
                    }
                }
                else -> {
                    var handled = false
                    // Every other method must carry the target's "id". The plugin receives result
                    // and must answer it itself.
                    val id = methodCall.argument<String>("id").orEmpty()
                    val plugin = plugins[id]
                    if (plugin != null) {
                        handled = true
                        plugin.dispatchMethodCall(methodCall, result)
                    }
                    if (!handled) {
                        result.notImplemented()
                    }
                }
            }
        }

        registrar.activity()?.application?.unregisterActivityLifecycleCallbacks(
            activityLifecycleListener
        )
        registrar.activity()?.application?.registerActivityLifecycleCallbacks(
            activityLifecycleListener
        )

        LogUtils.d("==================PluginsManager end register==================")
    }

    fun dispose() {
        try {
            synchronized(plugins) {
                val iterator = plugins.iterator()
                while (iterator.hasNext()) {
                    val entry = iterator.next()
                    entry.value.dispose()
                    iterator.remove()
                }
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Registered on the Application, so it hears every activity of the app and passes each
     * callback to all registered plugins in map order.
     */
    var activityLifecycleListener: Application.ActivityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            plugins.values.forEach {
                it.onActivityCreated(activity, savedInstanceState)
            }
        }

        override fun onActivityStarted(activity: Activity) {
            plugins.values.forEach {
                it.onActivityStarted(activity)
            }
        }

        override fun onActivityResumed(activity: Activity) {
            plugins.values.forEach {
                it.onActivityResumed(activity)
            }
        }

        override fun onActivityPaused(activity: Activity) {
            plugins.values.forEach {
                it.onActivityPaused(activity)
            }
        }

        override fun onActivityStopped(activity: Activity) {
            plugins.values.forEach {
                it.onActivityStopped(activity)
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            plugins.values.forEach {
                it.onActivitySaveInstanceState(activity, outState)
            }
        }

        override fun onActivityDestroyed(activity: Activity?) {
            plugins.values.forEach {
                it.onActivityDestroyed(activity)
            }
            // Plugins receive onActivityDestroyed first. Then, for an activity whose simple class
            // name is MainActivity, every plugin is disposed and the map is emptied, so ids held
            // by Dart stop resolving.
            if (activity != null && activity.javaClass.simpleName == "MainActivity") {
                PluginsManager.dispose()
            }
        }
    }
}
