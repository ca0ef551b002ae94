package com.meltara.flutter.plugins

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

// Placeholder with only what PluginsManager and LocationPlugin need; the full plugin comes with step 9.
class NetworkPlugin(id: String, registrar: PluginRegistry.Registrar) : Plugin(id, registrar) {
    fun onNetworkInfoChange() {
    }

    override fun onFlutterReady() {
    }

    override fun onMethodCall(methodCall: MethodCall, result: MethodChannel.Result) {
    }
}
