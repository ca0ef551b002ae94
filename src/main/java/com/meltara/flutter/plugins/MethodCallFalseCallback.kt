/*
 * Answers a pending Flutter method call with a map holding the plugin's current id and the boolean
 * false as data.
 */
package com.meltara.flutter.plugins

import io.flutter.plugin.common.MethodChannel

internal class MethodCallFalseCallback(
    private val result: MethodChannel.Result,
    private val plugin: NetworkPlugin
) : Function0<Unit> {
    override fun invoke() {
        val map: MutableMap<String, Any> = LinkedHashMap()
        map["id"] = plugin.id
        map["data"] = false
        result.success(map)
    }
}
