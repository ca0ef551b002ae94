/*
 * Grades Wi-Fi signal strength by comparing the current RSSI with p1, default -85, where a value
 * equal to the limit already ends 2.
 */
package com.meltara.flutter.plugins.diagnose

import android.content.Context
import android.net.wifi.WifiManager
import com.blankj.utilcode.util.Utils

class WifiSignal(context: Context): BaseDiagnose(context) {

    /**
     * Holds -85 until run() reads the real RSSI, and formatMsg puts it in place of #A.
     */
    var rssi :Int = -85
    override fun run() {
        super.run()

        val wifiManger = Utils.getApp().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        rssi =  wifiManger.connectionInfo.rssi
        if(rssi <= param("p1",-85)){
            end(2,"$rssi dBm 差")
        }else {
            end(1,"$rssi dBm 优")
        }

    }

    override fun formatMsg(msg: String): String {
        return msg.replace("#A",rssi.toString())
    }

    companion object{
        const val KEY = 6
    }

    override fun key(): Int {
        return KEY
    }
}
