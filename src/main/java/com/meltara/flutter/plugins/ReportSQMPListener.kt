/*
 * Collects Wi-Fi, terminal and signal results from an SQMP run in shared reference holders. On
 * finish it builds one JSON report and passes it to ReportStrategyTask. Each success callback
 * overwrites its holder, so the report uses the last value delivered. A stage that never succeeds
 * leaves whatever its holder already had. Fail and cancel do nothing, so no report is sent then.
 */
package com.meltara.flutter.plugins

import com.meltara.basis.util.JsonUtil
import com.meltara.flutter.plugins.ext.tryCatch
import com.meltara.sqmp.OnSQMPListener
import com.meltara.sqmp.function.signal.data.SignalData
import com.meltara.sqmp.function.terminal.data.TerminalData
import com.meltara.sqmp.function.wifi.data.WifiData
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class ReportSQMPListener (
    private val signalData: Ref.ObjectRef<SignalData>,
    private val terminalData:Ref.ObjectRef<TerminalData>,
    private val wifiData:Ref.ObjectRef<WifiData>,
    private val plugin:NetworkPlugin,
    private val data:Map<Any,Any>
    ): OnSQMPListener{
    override fun onSQMPPrepareStart() {}

    override fun onSQMPPrepareSuccess() {}

    override fun onSQMPStart() {}

    override fun onSQMPWifiStart() {}

    override fun onSQMPWifiSuccess(wifi: WifiData?) {
        wifiData.element = wifi
    }

    override fun onSQMPTerminalStart() {}

    override fun onSQMPTerminalSuccess(terminal: TerminalData?) {
        terminalData.element = terminal
    }

    override fun onSQMPSignalStart() {}

    override fun onSQMPSignalSuccess(signal: SignalData?) {
        signalData.element = signal
    }

    /**
     * ssmpData is always an empty object. gameTactics is the constructor's map turned into JSON
     * text with the plugin's Gson and parsed back into a JSONObject.
     */
    override fun onSQMPFinish() {
        val json = JSONObject()
        JsonUtil.putInJson(
            json,
            "sqmpData",
            JsonUtil.sqmpToJson("", terminalData.element, signalData.element, wifiData.element)
        )
        JsonUtil.putInJson(
            json,
            "ssmpData",
            JSONObject()
        )
        JsonUtil.putInJson(
            json,
            "gameTactics",
            JSONObject(plugin.gson.toJson(data))
        )
        tryCatch(
            block = ReportStrategyTask(plugin,json)
        )
    }

    override fun onSQMPFail(code: Int, msg: String?) {}

    override fun onSQMPCancel() {}
}
