/*
 * Grades the Wi-Fi gateway link by pinging it, and when the ping value is over the delay limit
 * runs WifiSignal and then WifiChannel as chained children whose results pick the grade. Each
 * child gets a new DiagnoseConfig with this check's id and a threshold from this check's p3 or p4,
 * plus a listener set before its run().
 */
package com.meltara.flutter.plugins.diagnose

import android.content.Context
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.meltara.flutter.plugins.utils.PingUtil
import org.json.JSONObject

class PingGateway(context: Context): BaseDiagnose(context) {

    override fun run() {
        super.run()

        val delay = param("p1",30)
        val gateway = NetworkUtils.getGatewayByWifi()
        if(gateway.isNullOrEmpty()){
            end(2,"无法连接")
            return
        }
        val res = PingUtil.icmping(gateway,2, param("p2",3),true,false)
        // Both res[0] and res[1] must be positive; res[4] is then held against p1, so with the
        // default 30 a value of 25 ends 1 and 45 goes on to the signal check.
        if(res[0] <= 0 || res[1] <= 0){
            end(2,"无法连接")
            return
        }
        LogUtils.d("delay ${res[4]} $delay")
        if(res[4] <= delay){
            end(1,"优")
        }else{
            // 查信号
            val wifiSignal = WifiSignal(context)
            wifiSignal.config = DiagnoseConfig(
                config.id,
                JSONObject()
                .put("p1",param("p3",-75)),
                mutableMapOf(
                    1 to Pair(1,""),
                    2 to Pair(2,"")
                )
            )
            // resType 2 from either child ends this check with 3; only when both children report
            // something else does it end 1.
            wifiSignal.listenr = {
                if(it.resType == 2){
                    end(3,"差")
                }else{
                    // 查 channel
                    val wifiChannel = WifiChannel(context)
                    wifiChannel.config = DiagnoseConfig(
                        config.id,
                        JSONObject()
                        .put("p1",param("p4",3)),
                        mutableMapOf(
                            1 to Pair(1,""),
                            2 to Pair(2,"")
                        )
                    )
                    wifiChannel.listenr = {
                        if(it.resType == 2){
                            end(3,"差")
                        }else{
                            end(1,"优")
                        }
                    }
                    wifiChannel.run()
                }
            }
            wifiSignal.run()
        }
    }

    companion object{
        const val KEY = 7
    }

    override fun key(): Int {
        return KEY
    }
}
