/*
 * On the UI thread, returns the LAN device value from the shared reference, keyed "devices",
 * together with the plugin id.
 */
package com.meltara.flutter.plugins

import android.content.Context
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

/**
 * 在 UI 线程返回局域网设备列表。
 */
internal class LanDevicesResultCallback(val res: MethodChannel.Result, val plugin: NetworkPlugin, val ips: Ref.ObjectRef<*>) : Function1<Context,Unit> {
    override fun invoke(context: Context) {
        res.success(mutableMapOf("id" to plugin.id, "devices" to ips.element))
    }
}
