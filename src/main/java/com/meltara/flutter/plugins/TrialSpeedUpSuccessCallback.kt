/*
 * Answers a trial speed-up request with code 0, an empty msg and the plugin's current netInfo()
 * under "data".
 */
package com.meltara.flutter.plugins

import android.content.Context
import io.flutter.plugin.common.MethodChannel

internal class TrialSpeedUpSuccessCallback(private val result: MethodChannel.Result, private val plugin: NetworkPlugin) : Function1<Context, Unit> {
    override fun invoke(context: Context) {
        result.success(mutableMapOf("code" to 0, "msg" to "", "data" to plugin.netInfo()))
    }
}
