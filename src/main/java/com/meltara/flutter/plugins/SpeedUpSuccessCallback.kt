/*
 * Answers a Flutter call with a success map of code 0, an empty msg and the plugin's netInfo as
 * data, read when the callback runs.
 */
package com.meltara.flutter.plugins

import android.content.Context
import io.flutter.plugin.common.MethodChannel

internal class SpeedUpSuccessCallback ( private val result:MethodChannel.Result, private val plugin: NetworkPlugin) :Function1<Context?,Unit>{
    override fun invoke(p1: Context?) {
        val map:MutableMap<String,Any> = LinkedHashMap()
        map["code"] = 0
        map["msg"] = ""
        map["data"] = plugin.netInfo()
        result.success(map)
    }

}
