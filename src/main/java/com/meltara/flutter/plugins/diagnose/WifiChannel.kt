/*
 * Decides whether the connected Wi-Fi channel is crowded by counting the access points per channel
 * in the latest scan results and comparing the count on the current channel with p1.
 */
package com.meltara.flutter.plugins.diagnose

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import com.blankj.utilcode.util.Utils

class WifiChannel(context: Context): BaseDiagnose(context) {

    override fun run() {
        super.run()
        
        val wifiManger = Utils.getApp().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val bssid = wifiManger.connectionInfo.bssid
        var apCount = mutableMapOf<Int,Int>()
        val scanResults =  wifiManger.scanResults
        // The channel comes from the connection frequency on Lollipop and later, but a scan entry
        // with the connected BSSID overrides it.
        var currentChannel = com.meltara.flutter.plugins.utils.WifiUtil.getChannelByFrequency(if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) wifiManger.connectionInfo.frequency else -1)
        for (scan in scanResults){
            if(scan.BSSID == bssid){
                currentChannel = com.meltara.flutter.plugins.utils.WifiUtil.getChannelByFrequency(scan.frequency)
            }
            val channel = com.meltara.flutter.plugins.utils.WifiUtil.getChannelByFrequency(scan.frequency)
            // The connected AP is counted too, so with the default 3 the own AP plus two
            // neighbours ends 2.
            apCount[channel] = (apCount[channel] ?: 0) + 1
        }
        // 获取当前信道下的 ap 数量
        val currentChannelCount = apCount[currentChannel] ?: 0
        if(currentChannelCount < param("p1",3)){
            end(1,"无干扰")
        }else {
            end(2,"有干扰")
        }


    }

    companion object{
        const val KEY = 5
    }

    override fun key(): Int {
        return KEY
    }
}
