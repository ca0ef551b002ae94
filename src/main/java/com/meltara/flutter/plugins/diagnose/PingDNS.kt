/*
 * Judges DNS reachability and latency. It pings the Wi-Fi gateway when one is known and each host
 * in p1, then takes the fastest host delay minus the gateway delay and compares it with p2. Result
 * 2 means every host failed, 1 means good and 3 means slow. On network types 4 and up, a slow
 * result is settled by a nested MobileSignal run, so the outcome then depends on signal strength.
 */
package com.meltara.flutter.plugins.diagnose

import android.content.Context
import com.blankj.utilcode.util.NetworkUtils
import com.meltara.flutter.plugins.utils.PingUtil
import com.meltara.flutter.plugins.utils.Utils
import org.json.JSONArray
import org.json.JSONObject

class PingDNS(context: Context) : BaseDiagnose(context) {

    override fun run() {
        super.run()
        val dns =
            JSONArray().put("114.114.114.114").put("223.5.5.5").put("180.76.76.76")
        val pingHosts: JSONArray = this.param("p1", dns)
        val gw: String? = NetworkUtils.getGatewayByWifi()
        var gatewayDelay = 0.0;
        if (!gw.isNullOrEmpty()) {
            // Index 4 of the PingUtil result is read as the delay. It is subtracted later only
            // when positive; otherwise gatewayDelay stays 0.
            val result = PingUtil.icmping(gw, 2, this.param("p3", 3), true, false)
            if (result[4] > 0)
                gatewayDelay = result[4]
        }

        // 时延
        var delay = Double.MAX_VALUE
        var error = 0
        for (i in 0 until pingHosts.length()) {
            val host = pingHosts.getString(i)
            val result = PingUtil.icmping(host, 2, 1, true, false)
            // A host counts as failed when index 0 or 1 of its result is not positive. Only
            // successful hosts can lower delay.
            if (result[0] <= 0 || result[1] <= 0 ) {
                error += 1
            } else {
                if (result[4] < delay)
                    delay = result[4]
            }
        }

        // When every host failed, delay is still Double.MAX_VALUE and is never used.
        if (error == pingHosts.length()) {
            this.end(2, "无法连接")
        } else {
            // 判断 WiFi 和 5G 的情况
            val networkType: Int = Utils.networkType()
            if (networkType >= 4) {
                // 4 和 5G
                val tooSlow = (delay - gatewayDelay) >= this.param("p2", 100)
                if (tooSlow) {
                    MobileSignal(this.context).also {
                        // A nested MobileSignal is configured with p4 as its dBm threshold and
                        // titles whose resType equals the result id. Its listener turns that back
                        // into this check's 1 or 3.
                        it.config =
                            DiagnoseConfig(this.config.id, JSONObject().put("p1", param("p4", -100)), mutableMapOf(1 to Pair(1,""), 2 to Pair(2, "")))
                        it.listenr = { r ->
                            if (r.resType != 1) {
                                this.end(3, "差")
                            } else {
                                this.end(1, "优")
                            }
                        }
                        it.run()
                    }
                } else {
                    this.end(1, "优")
                }
            } else {
                // Wifi 情况
                val tooSlow = (delay - gatewayDelay) >= this.param("p2", 100)
                if (tooSlow) {
                    this.end(3, "差")
                } else {
                    this.end(1, "优")
                }

            }

        }
    }

    override fun key() = KEY

    companion object {

        /**
         * Ping Dns
         * */
        const val KEY = 8
    }

}
