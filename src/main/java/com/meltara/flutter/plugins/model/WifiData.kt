/*
 * Holds one Wi-Fi network's readings in mutable properties and turns them into a string or a map.
 * toMutableMap renames two keys, frequent to "frequency" and dbm to "rssi", while toString leaves
 * out channelWidth, centerChannel and both 5 GHz flags.
 */
package com.meltara.flutter.plugins.model

class WifiData {
    var bssid: String = ""
    var ssid: String = ""
    var frequent = 0
    var dbm = 0
    var capabilities: String = ""
    var channel = 0
    var band = 0
    var channelWidth = 0
    var centerChannel = 0
    var is5g = false
    var is5gSupport = false
    override fun toString(): String {
        return "WifiData{" +
                "bssid='" + bssid + '\'' +
                ", ssid='" + ssid + '\'' +
                ", frequent=" + frequent +
                ", dbm=" + dbm +
                ", capabilities='" + capabilities + '\'' +
                ", channel=" + channel +
                ", band=" + band +
                '}'
    }

    /**
     * Builds a new mutable map on each call but returns it as a read-only Map type; a network with
     * dbm -60, for example, appears under "rssi" as -60.
     */
    fun toMutableMap(): Map<Any,Any>{
        return mutableMapOf(
            "bssid" to bssid,
            "ssid" to ssid,
            "frequency" to frequent,
            "rssi" to dbm,
            "capabilities" to capabilities,
            "channel" to channel,
            "band" to band,

            "channelWidth" to channelWidth,
            "centerChannel" to centerChannel,
            "is5g" to is5g,
            "is5gSupport" to is5gSupport

        )
    }


}
