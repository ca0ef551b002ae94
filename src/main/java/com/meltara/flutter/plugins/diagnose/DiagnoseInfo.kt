/*
 * One check's outcome as BaseDiagnose.end fills it. toMutable flattens it into a map keyed by the
 * property names.
 */
package com.meltara.flutter.plugins.diagnose

data class DiagnoseInfo(
    var itemId: Int,
    var status: Int,
    var resType: Int,
    var resMsg: String,
    var id: Int
) {
    fun toMutable(): Map<Any, Any> {
        return mutableMapOf(
            "itemId" to itemId,
            "status" to status,
            "id" to id,
            "resType" to resType,
            "resMsg" to resMsg
        )
    }
}
