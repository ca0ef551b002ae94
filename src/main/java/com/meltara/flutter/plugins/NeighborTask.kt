package com.meltara.flutter.plugins

import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

/**
 *  在线程中执行的 Runnable，把捕获的参数原样转交给 NetworkPlugin 处理。
 */
class NeighborTask(val firstRef: Ref.ObjectRef<*>, val plugin: NetworkPlugin, val secondRef:Ref.ObjectRef<*>, val value:Int, val thirdRef:Ref.ObjectRef<*>, val result: MethodChannel.Result) : Runnable {

    /**
     * Runs on its own thread for each neighbor call, so SlotInfo.convertMapData is read off the UI
     * thread.
     */
    override fun run() {
        // Arguments follow replyNeighborCells's order, not this class's constructor order.
        NetworkPlugin.replyNeighborCells(firstRef, plugin, secondRef, value, thirdRef, result)
    }

}
