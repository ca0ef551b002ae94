/*
 * Fetches SSOP info for the current user and phone and stores it on the plugin. It then hands the
 * info to the callback on the UI thread through QuerySSOPRunCallback. When there is no data, it
 * calls plugin.querySSOP with one fewer retry, so when retries stop is up to querySSOP.
 */
package com.meltara.flutter.plugins

import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.SPUtils
import com.meltara.basis.MeltaRa
import com.meltara.flutter.plugins.model.SSOPInfo

internal class QuerySSOPRetryTask (
    private val plugin:NetworkPlugin,
    private val retryCount:Int,
    private val callBack: Function1<SSOPInfo.Data,Unit>
) : Function0<Unit>{
    override fun invoke() {
        val info = plugin.request(NetworkPlugin.queryUrl
                + "?uid=" + MeltaRa.getUserInfo().getUuid()  + "&" + "spid=" + MeltaRa.getUserInfo().getSpid()
                + "&" + "mac=" + MeltaRa.getUserInfo().getUuid().lowercase() + "&" + "version=" + "1.5.0"+ "&" + "wccphone=" + plugin.phone,
            15000, SSOPInfo::class.java) as? SSOPInfo
        // A null response, a result that is not SSOPInfo (the safe cast gives null) or missing
        // data all lead to the retry branch.
        if (info?.data != null){
            plugin.ssopData = info.data
            if (NetworkUtils.isWifiConnected()){
                // Remember conDown per Wi-Fi gateway and reuse it when the response has none
                val gatewayByWifi = NetworkUtils.getGatewayByWifi()
                if (plugin.ssopData.conDown > 0){
                    SPUtils.getInstance().put("CACHE_C_DOWN_$gatewayByWifi",plugin.ssopData.conDown)
                }else{
                    // With no value cached for this gateway the fallback is 0, so a response of 0
                    // stays 0; with 50 cached it becomes 50.
                    plugin.ssopData.conDown = SPUtils.getInstance().getInt("CACHE_C_DOWN_$gatewayByWifi",0)
                }
            }
            plugin.runOnUiThread(QuerySSOPRunCallback(plugin,callBack))
        }else{
            plugin.querySSOP(retryCount - 1, callBack)
        }
    }
}
