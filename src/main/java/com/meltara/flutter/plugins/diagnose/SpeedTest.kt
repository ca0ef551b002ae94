/*
 * Grades a download result from the data parameter; p1 is a Mbps floor on mobile and a share of bw
 * on Wi-Fi.
 */
package com.meltara.flutter.plugins.diagnose

import android.content.Context
import org.json.JSONObject

class SpeedTest(context: Context): BaseDiagnose(context) {

    override fun run() {
        super.run()

        // The org.json getters throw if isMobile or down is missing, or, on Wi-Fi, bw or
        // g5Support.
        val data = param("data",JSONObject())
        val isMobile = data.getBoolean("isMobile")
        val down = data.getLong("down")
        val downM = down*8.0/1024/1024 // Mbps
        if(isMobile){
            val bw = param<Number>("p1",10.0).toDouble()
            if(down < (bw * 1024 * 1024 / 8)){
                end(2,"")
            }else{
                end(1,"")
            }
            return
        }
        val minShare = param<Number>("p1",0.8).toDouble()
        val bw = data.getInt("bw")
        val g5Support = data.getBoolean("g5Support")
        // With bw 100 and share 0.8, a down of 8388608 is 64 Mbps, under 80, so it ends 3 if
        // g5Support is true, else 2.
        if(downM < (bw * minShare)){
            if(g5Support){
                end(3,"")
            }else{
                end(2,"")
            }
        }else{
            end(1,"")
        }
    }

    companion object{
        const val KEY = 10
    }

    override fun key(): Int {
        return KEY
    }
}
