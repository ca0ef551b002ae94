package com.meltara.flutter.plugins

import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

/**
 *  在线程中执行的 Runnable，把捕获的参数原样转交给 NetworkPlugin 处理。
 */
class LanDevicesTask(
    val firstRef: Ref.ObjectRef<*>,
    val plugin: NetworkPlugin,
    val result: MethodChannel.Result,
    val secondRef: Ref.ObjectRef<*>,
    val thirdRef: Ref.ObjectRef<*>,
    val value: Int,
) : Runnable {
    /**
     * Runs on the thread started for lanDevices and blocks it for up to the timeout while the scan
     * works.
     */
    override fun run() {
        // Arguments go in the order scanLanDevices expects, which differs from NeighborTask.
        NetworkPlugin.scanLanDevices(firstRef, plugin, result, secondRef, thirdRef, value)
    }
}
