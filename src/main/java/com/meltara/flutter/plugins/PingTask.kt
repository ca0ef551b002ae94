package com.meltara.flutter.plugins

import com.meltara.flutter.plugins.utils.PingUtil
import io.flutter.plugin.common.MethodChannel
import java.net.InetAddress
import kotlin.jvm.internal.Ref

/**
 * 解析地址并执行 ping，结果在 UI 线程返回。
 */
internal class PingTask(val address: Ref.ObjectRef<String>, val ip: String, val count: Int, val v6ping: Boolean, val plugin: NetworkPlugin, val methodResult: MethodChannel.Result ): Function0<Unit> {
    override fun invoke() {
        // The host is resolved before pinging; a name that can't be resolved stays as it is, and
        // the ping then finds it unreachable.
        address.element = runCatching { InetAddress.getByName(ip).hostAddress }.getOrDefault(ip)
        val result = Ref.ObjectRef<DoubleArray>()
        // The callbacks read indices 0, 1, 4 and 6 of the returned array.
        result.element = PingUtil.icmping(ip, 2, count, true, v6ping)
        val data = Ref.ObjectRef<MutableMap<Any, Any>>()
        data.element = mutableMapOf<Any, Any>()

        // 确保都大于零
        if (!(result.element[0] <= 0.0) && !(result.element[1] <= 0.0)) {
            // The host counts as reachable only when both index 0 and index 1 are above zero. Any
            // other result takes the unreachable path.
            plugin.runOnUiThread(PingSuccessCallback(data, result, address, methodResult, plugin))
        } else {
            plugin.runOnUiThread(PingUnreachableCallback(data, result, address, methodResult, plugin))
        }
    }
}
