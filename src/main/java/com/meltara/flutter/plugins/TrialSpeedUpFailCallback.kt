/*
 * Reports a failed trial speed-up to Flutter as a success result carrying code and msg, then asks
 * the plugin to run querySSOP.
 */
package com.meltara.flutter.plugins

import android.content.Context
import io.flutter.plugin.common.MethodChannel

internal class TrialSpeedUpFailCallback(private val result: MethodChannel.Result, private val code: Int, private val msg: String?, private val plugin: NetworkPlugin) : Function1<Context, Unit> {
    override fun invoke(context: Context) {
        // A null msg becomes the text "null" here.
        result.success(mutableMapOf("code" to code, "msg" to msg.toString()))
        plugin.querySSOP()
    }
}
