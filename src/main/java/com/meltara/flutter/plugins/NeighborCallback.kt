/*
 * Returns the neighbor value from the shared reference to the Flutter caller under "data",
 * together with the plugin id.
 */
package com.meltara.flutter.plugins

import android.content.Context
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

/**
 * 在 UI 线程返回邻居列表。
 */
internal class NeighborCallback(val result: MethodChannel.Result, val plugin: NetworkPlugin, val ips: Ref.ObjectRef<*>) : Function1<Context,Unit> {
    override fun invoke(context: Context) {
        result.success(mutableMapOf("id" to plugin.id, "data" to ips.element))
    }
}
