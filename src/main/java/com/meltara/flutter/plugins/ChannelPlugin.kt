/*
 * Reads the CHANNEL application meta-data value and hands it to the Flutter side: as the reply to
 * a "channel" method call, and pushed once through flutterInvoke when onFlutterReady runs.
 */
package com.meltara.flutter.plugins

import com.blankj.utilcode.util.MetaDataUtils
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class ChannelPlugin(id:String,registrar: PluginRegistry.Registrar):Plugin(id,registrar) {

    //渠道
    private var channel:String="yczy"

    override fun onMethodCall(methodCall:MethodCall, result:MethodChannel.Result) {
        when (methodCall.method) {
            "channel"->{
                channel = MetaDataUtils.getMetaDataInApp("CHANNEL")
                result.success(mutableMapOf<String,Any>("channel" to channel))
            }
        }
    }

    override fun onFlutterReady() {
        channel = MetaDataUtils.getMetaDataInApp("CHANNEL")
        flutterInvoke("channel",mutableMapOf("channel" to channel))
    }
}
