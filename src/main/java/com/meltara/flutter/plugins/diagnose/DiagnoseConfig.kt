/*
 * Check settings: id, JSON params, and result id mapped to resType and message.
 */
package com.meltara.flutter.plugins.diagnose

import org.json.JSONObject

data class DiagnoseConfig(
    var id: Int,
    var params: JSONObject,
    var titles: MutableMap<Int, Pair<Int, String>> = mutableMapOf()
)
