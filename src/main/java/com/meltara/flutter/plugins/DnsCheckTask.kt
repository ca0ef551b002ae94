/*
 * Runs one DNS lookup of the target through the given server, then posts the boolean outcome to
 * DnsCheckResultCallback on the UI thread.
 */
package com.meltara.flutter.plugins

import com.meltara.flutter.plugins.utils.DnsUtil
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

/**
 * 检测 DNS 能否解析，并在 UI 线程返回结果。
 */
internal class DnsCheckTask(val targetIp: String, val serviceIp: String, val plugin: NetworkPlugin, val result: MethodChannel.Result) : Function0<Unit> {
    override fun invoke() {
        val res = Ref.BooleanRef()
        // True whenever dialOnce returns any non-null value.
        res.element = DnsUtil.dialOnce(targetIp, serviceIp) != null
        plugin.runOnUiThread(DnsCheckResultCallback(result, plugin, res))
    }
}
