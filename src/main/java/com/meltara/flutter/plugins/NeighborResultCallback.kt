/*
 * Answers a Flutter call with the plugin id and the list in the shared ips reference, read when
 * invoked rather than at construction; the Context is unused.
 */
package com.meltara.flutter.plugins

import android.content.Context
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

internal class NeighborResultCallback(
    private val result: MethodChannel.Result,
    private val plugin: NetworkPlugin,
    private val ips: Ref.ObjectRef<MutableList<Map<Any, Any>>>
) : Function1<Context?, Unit> {
    override fun invoke(context: Context?) {
        val map: MutableMap<String, Any> = LinkedHashMap()
        map["id"] = plugin.id
        map["data"] = ips.element
        result.success(map)
    }
}
