/*
 * Checks latency values supplied in params. It reports 2 if any entry of data.delays is at or
 * above the threshold p2 (default 120), and 1 otherwise.
 */
package com.meltara.flutter.plugins.diagnose

import android.content.Context
import org.json.JSONObject

class Ping(context: Context): BaseDiagnose(context) {

    override fun run() {
        super.run()
        val data = param("data", JSONObject())
        val delays = data.getJSONArray("delays")
        var delay = param("p2", 120)
        var t = false
        // For example, delays [80, 130] with p2 = 120 gives 2.
        repeat(delays.length()){
            if(delays.getInt(it) >= delay ){
                t = true
            }
        }
        end(if(t) 2 else 1, "")
    }

    override fun key() = KEY

    companion object {

        /**
         * Pings
         * */
        const val KEY = 12
    }
}
