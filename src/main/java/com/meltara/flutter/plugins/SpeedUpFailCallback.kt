/*
 * Answers a Flutter call with a failure map of code and message, with a null msg sent as "null",
 * and then starts a fresh SSOP query.
 */
package com.meltara.flutter.plugins

import android.content.Context
import io.flutter.plugin.common.MethodChannel

internal class SpeedUpFailCallback (
    private val result: MethodChannel.Result,
    private val code:Int,
    private val msg:String?,
    private val plugin:NetworkPlugin
) : Function1<Context?,Unit>{
    override fun invoke(p1: Context?) {
        val map: MutableMap<String, Any> = LinkedHashMap()
        map["code"] = code
        map["msg"] = msg.toString()
        result.success(map)
        // Runs after the reply, so the Flutter side gets its answer before the query starts.
        plugin.querySSOP()
    }

}
