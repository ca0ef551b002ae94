/*
 * Reports an unreachable ping: the map gets -1.0 for ping and 100.0 for loss, while dev and
 * address still come from the task's values.
 */
package com.meltara.flutter.plugins

import android.content.Context
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

/**
 *  ping 不通时在 UI 线程返回结果。
 */
internal class PingUnreachableCallback(val data: Ref.ObjectRef<MutableMap<Any, Any>>, val result: Ref.ObjectRef<DoubleArray>, val address: Ref.ObjectRef<String>, val methodResult: MethodChannel.Result, val plugin: NetworkPlugin) : Function1<Context, Unit>{
    override fun invoke(context: Context) {
        data.element["ping"] = -1.0;
        data.element["lost"] = 100.0;
        // Index 6 is read even here, so the result array must have at least seven entries.
        data.element["dev"] = result.element[6]

        data.element["address"] = address.element

        methodResult.success(
            mutableMapOf(
                "id" to plugin.id,
                "data" to -1.0,
                "all" to data.element
            )
        )
    }
}
