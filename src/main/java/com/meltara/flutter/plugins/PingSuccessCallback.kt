/*
 * Fills the ping summary map from the result array of a ping with positive values at indexes 0 and
 * 1, then returns it with the plugin id.
 */
package com.meltara.flutter.plugins

import android.content.Context
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

/**
 * ping 成功时计算丢包率，并在 UI 线程返回结果。
 */
internal class PingSuccessCallback(val data: Ref.ObjectRef<MutableMap<Any, Any>>, val result: Ref.ObjectRef<DoubleArray>, val address: Ref.ObjectRef<String>, val methodResult: MethodChannel.Result, val plugin: NetworkPlugin) : Function1<Context,Unit>{

    override fun invoke(context: Context) {
        data.element["ping"] = result.element[4]
        // With index 0 at 10 and index 1 at 8, the loss is (10 - 8) / 10 * 100 = 20.0.
        val lost = (result.element[0] - result.element[1]) / result.element[0] * 100
        data.element["lost"] = lost
        data.element["dev"] = result.element[6]

        data.element["address"] = address.element
        // "data" repeats the index-4 value that is also stored as "ping" inside "all".
        methodResult.success(
            mutableMapOf(
                "id" to plugin.id,
                "data" to result.element[4],
                "all" to data.element
            )
        )
    }
}
