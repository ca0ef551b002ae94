/*
 * Reports the cellular data state: 1 when mobile data is active, 3 when Wi-Fi is connected
 * instead, and 2 otherwise. Mobile data is tested first, so it wins when both are reported.
 */
package com.meltara.flutter.plugins.diagnose

import android.content.Context
import com.blankj.utilcode.util.NetworkUtils

class MobileConnect(context: Context) : BaseDiagnose(context) {

    override fun run() {
        super.run()
        when {
            NetworkUtils.isMobileData() -> {
                end(1, "已连接")
            }
            NetworkUtils.isWifiConnected() -> {
                end(3, "未连接")
            }
            else -> {
                end(2, "未连接")
            }
        }

    }

    override fun key() = KEY

    companion object{

        /**
         * 蜂窝数据连接
         * */
        const val KEY = 1

    }

}
