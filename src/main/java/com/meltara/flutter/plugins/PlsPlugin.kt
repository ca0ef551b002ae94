/*
 * Entry point for the v1 Flutter registrar: registerWith initializes the utility library with the
 * host application, sets up logging inside tryCatch, then passes the registrar to PluginsManager.
 */
package com.meltara.flutter.plugins

import android.os.Environment
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import com.meltara.basis.util.LogUtil
import com.meltara.flutter.plugins.ext.tryCatch
import io.flutter.plugin.common.PluginRegistry
import java.io.File

class PlsPlugin {

    companion object {
        // 应用id
        val spid = "YOUR_SPID"

        /**
         * 插件注册
         */
        @JvmStatic
        fun registerWith(registrar: PluginRegistry.Registrar) {
            val activity = registrar.activity()

            // registrar.activity() is nullable, so a null application can be passed here.
            Utils.init(activity?.application)

            // 日志配置：存在 WCC 目录时写入文件
            tryCatch {
                val config = LogUtils.getConfig()
                config.setConsoleSwitch(false)
                config.setGlobalTag("WCC")
                val dir = File(Environment.getExternalStorageDirectory(), "WCC")
                // Console and file logging are switched on only when a WCC folder already exists
                // in external storage; the code never creates it, and without it the console stays
                // off.
                if (dir.exists()) {
                    LogUtils.getConfig()
                            .setConsoleSwitch(true)
                            .setGlobalTag("WCC")
                            .setDir(dir)
                            .setLog2FileSwitch(true)
                            .setBorderSwitch(false)
                            .setLogSwitch(true)
                }
                LogUtil.setShow(true)
                // LogUtil writes follow the same folder check.
                LogUtil.setWrite(dir.exists())
            }

            PluginsManager.register(registrar)
        }
    }
}
