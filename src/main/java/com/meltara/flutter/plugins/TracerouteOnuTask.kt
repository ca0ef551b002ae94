/*
 * Calls PingUtil.tracerouteLan for ip and count, stores the lines in a Ref holder, then passes it
 * with methodResult to a TracerouteOnuUiCallback run on the plugin's UI thread, which replies to
 * Flutter.
 */
package com.meltara.flutter.plugins

import com.meltara.flutter.plugins.utils.PingUtil
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

internal class TracerouteOnuTask(private val ip: String, private val count: Int, private val plugin: NetworkPlugin, private val methodResult: MethodChannel.Result) : Function0<Unit> {

    override fun invoke() {
        val result = Ref.ObjectRef<List<String>>()
        result.element = PingUtil.tracerouteLan(this@TracerouteOnuTask.ip, this@TracerouteOnuTask.count)
        plugin.runOnUiThread(TracerouteOnuUiCallback(result, this@TracerouteOnuTask.methodResult, this@TracerouteOnuTask.plugin))
    }
}
