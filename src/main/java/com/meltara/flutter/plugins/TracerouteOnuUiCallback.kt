package com.meltara.flutter.plugins

import android.content.Context
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

internal class TracerouteOnuUiCallback(private val result: Ref.ObjectRef<List<String>>, private val methodResult: MethodChannel.Result, private val plugin: NetworkPlugin) : Function1<Context, Unit> {
    override fun invoke(context: Context) {
        val data = result.element
        // If traceroute returns null or no lines, an error is sent. Otherwise only the last line
        // is returned, under the key "all".
        if (data != null && data.size > 0) {
            val allLines = data[data.size - 1]
            methodResult.success(mutableMapOf("id" to plugin.id, "all" to allLines))
        } else {
            methodResult.error("TRACEROUTE_FAILED", "Traceroute returned no output", null)
        }
    }
}
