/*
 * Base for one diagnostic check: run reads settings through param, then reports through end, which
 * passes a DiagnoseInfo to listenr. config and listenr must be set before run is called.
 */
package com.meltara.flutter.plugins.diagnose

import android.content.Context
import com.blankj.utilcode.util.LogUtils
import org.json.JSONObject

abstract class BaseDiagnose(var context: Context) {

    var config = DiagnoseConfig(0, JSONObject())

    var listenr: (DiagnoseInfo) -> Unit = {}

    open fun run() {
        LogUtils.d(config.params)
    }

    /**
     * Returns params[key] cast to the type of o, or the default o when the key is absent.
     */
    fun <T> param(key: String, o: T): T {
        if (config.params.has(key)) {
            return config.params.get(key) as T
        }
        return o
    }

    fun end(resId: Int, defMsg: String) {
        // Status is always 1. resType and message come from titles[resId], falling back to 1 and
        // defMsg when there is no entry.
        listenr.invoke(
            DiagnoseInfo(
                config.id,
                1,
                config.titles[resId]?.first ?: 1,
                typeTtitle(resId, defMsg),
                resId
            )
        )
    }

    private fun typeTtitle(id: Int, def: String): String {
        val title = config.titles[id]?.second
        return if (title != null) {
            formatMsg(title)
        } else {
            def
        }
    }

    open fun formatMsg(msg: String) : String{
        return msg
    }

    abstract fun key(): Int

}
