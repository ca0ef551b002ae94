/*
 * Answers a Flutter call with a failure map of code and message; a null msg is sent as the text
 * "null" through toString.
 */
package com.meltara.flutter.plugins

import android.content.Context
import io.flutter.plugin.common.MethodChannel

internal class ProductFailCallback (private val result:MethodChannel.Result, private val code:Int, private val msg:String?) : Function1<Context?,Unit>{
    override fun invoke(p1: Context?) {
        val map:MutableMap<String,Any> = LinkedHashMap()
        map["code"] = code
        map["msg"] = msg.toString()
        result.success(map)
    }
}
