/*
 * Reports whether Wi-Fi is connected, ending 1 if so; otherwise it ends 3 when mobile data is in
 * use and 2 when neither is.
 */
package com.meltara.flutter.plugins.diagnose

import android.content.Context
import com.blankj.utilcode.util.NetworkUtils

class WifiConnect(context: Context): BaseDiagnose(context) {

    override fun run() {
        super.run()

        if(NetworkUtils.isWifiConnected()){
            end(1,"已连接")
            return
        }
        if(NetworkUtils.isMobileData()){
            // 移动数据
            end(3,"未连接")
        }else{
            end(2,"未连接")
        }
    }

    companion object{
        const val KEY = 4
    }

    override fun key(): Int {
        return KEY
    }
}
