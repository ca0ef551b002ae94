/*
 * Writes one SIM slot's signal records to a CSV file in the app's external "export" folder, then
 * passes the file to ExportSignFileShareCallback on the UI thread.
 */
package com.meltara.flutter.plugins

import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.TimeUtils
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Date
import kotlin.jvm.internal.Ref

/**
 * 把卡槽的信号信息写入 CSV 文件。
 */
internal class ExportSignFileTask(val plugin: NetworkPlugin, val slotIndex: Int, val startTime: Long, val result: MethodChannel.Result) : Function0<Unit>{

    override fun invoke() {
        val file = Ref.ObjectRef<File>()
        // The card number is 1-based, so slotIndex 0 gives a name ending in "_卡1.CSV".
        val fileName = "${TimeUtils.millis2String(Date().time,"yyyy-MM-dd HH:mm:ss")}_卡${slotIndex + 1}.CSV"
        file.element = File(plugin.context().getExternalFilesDir("export"), fileName)

        // Only 0 selects slotInfo1. Every other index, including out-of-range ones, writes
        // slotInfo2.
        if (slotIndex == 0) {
            FileIOUtils.writeFileFromString(file.element, plugin.slotInfo1.exportFileInfo(startTime))
        } else {
            FileIOUtils.writeFileFromString(file.element, plugin.slotInfo2.exportFileInfo(startTime))
        }

        plugin.runOnUiThread(ExportSignFileShareCallback(plugin, file, result))
    }
}
