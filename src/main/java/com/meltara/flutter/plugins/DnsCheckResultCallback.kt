/*
 * Hands a DNS check outcome back to the Flutter caller as a map holding the plugin id and the
 * boolean read from the shared reference.
 */
package com.meltara.flutter.plugins

import android.content.Context
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

/**
 * 在 UI 线程返回 DNS 检测结果。
 */
internal class DnsCheckResultCallback(val result: MethodChannel.Result, val plugin: NetworkPlugin, val res: Ref.BooleanRef) : Function1<Context, Unit> {

    override fun invoke(context: Context) {
        result.success(mutableMapOf("id" to plugin.id, "data" to res.element))
    }
}
