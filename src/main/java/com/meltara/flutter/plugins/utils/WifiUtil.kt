/*
 * Reads Wi-Fi state from the platform WifiManager and its scan results and turns it into app data.
 * The main path is getScanWifiData. It maps each ScanResult to a WifiData with channel, width and
 * strength, groups these by channel into the three bands of RecWifiInfo, then sums the signal
 * strengths overlapping each listed channel to pick the least loaded channel per band. Same-device
 * 5 GHz detection compares BSSIDs through subBSSID and frequencies through is5GHz. The other
 * helpers toggle or read Wi-Fi, check whether the current network is secured, format MACs and DHCP
 * addresses, and convert frequencies to channels.
 */
package com.meltara.flutter.plugins.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.text.TextUtils
import android.text.format.Formatter
import androidx.core.app.ActivityCompat
import com.blankj.utilcode.util.NetworkUtils
import com.meltara.flutter.plugins.ext.uuid
import com.meltara.flutter.plugins.model.RecWifiInfo
import com.meltara.flutter.plugins.model.WifiData

object WifiUtil {
    /**
     * These are the channels getScanWifiData ranks; a channel outside these lists can be grouped
     * but is never chosen as best.
     */
    private val g2Channel = intArrayOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13)
    private val g5Channel1 = intArrayOf(36, 40, 44, 48, 52, 56, 60, 64)
    private val g5Channel2 = intArrayOf(149, 153, 157, 161, 165)

    /**
     * Returns a 5 GHz scan result from the same device as the connected access point, but only
     * when the connection itself is not on 5 GHz. It returns null when Wi-Fi is not connected,
     * when the connected BSSID is not in the scan list, or when no match is found. Same device
     * means an equal subBSSID while the BSSIDs differ; with several matches the first in scan
     * order wins.
     */
    fun currentWifiHas5Ghz(context: Context): ScanResult? {
        if (!NetworkUtils.isWifiConnected()) {
            return null
        }
        val wifiManager =
            context.getSystemService(android.content.Context.WIFI_SERVICE) as WifiManager
        val connectedScan = wifiManager.scanResults
            .filter { it.BSSID == wifiManager.connectionInfo.bssid }
            .firstOrNull()
        if (connectedScan == null || is5GHz(connectedScan.frequency)) return null
        val supportG5 = wifiManager.scanResults.filter {
            it.BSSID != connectedScan.BSSID && is5GHz(it.frequency) && subBSSID(it.BSSID) == subBSSID(connectedScan.BSSID)
        }

        return if (supportG5.isEmpty()) {
            null
        } else {
            supportG5[0]
        }
    }

    /**
     * True when the list holds another 5 GHz BSSID that agrees with the given one in all but its
     * first and last octets. Both sides are trimmed first, so stray whitespace does not stop a
     * match.
     */
    @JvmStatic
    fun is5gSupport(bssid: String, list: List<ScanResult>): Boolean {
        val supportG5 = list.filter {
            it.BSSID.trim() != bssid.trim() && is5GHz(it.frequency) && subBSSID(it.BSSID.trim()) == subBSSID(bssid.trim())
        }


        return supportG5.isNotEmpty()
    }

    /**
     * Drops the first two and last two characters so that BSSIDs of one device compare equal:
     * "aa:bb:cc:dd:ee:ff" gives ":bb:cc:dd:ee:". A string of two characters or fewer yields uuid()
     * instead.
     */
    private fun subBSSID(bssid: String): String {
        return if (bssid.length > 2) {
            bssid.substring(2, bssid.length - 2)
        } else {
            uuid()
        }
    }

    fun setWifiEnabled(context: Context, enabled: Boolean): Boolean {
        try {
            val wifiManager =
                context.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            val toggled = wifiManager?.setWifiEnabled(enabled) == true
            // The result is true only when the toggle was taken (Android 10 and later refuse it
            // to a normal app) and CHANGE_WIFI_STATE is granted; any exception reports true.
            return toggled && ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.CHANGE_WIFI_STATE
            ) == PackageManager.PERMISSION_GRANTED
        } catch (e: Exception) {
        }
        return true
    }

    /**
     * Reports false when the lookup throws.
     */
    fun getWifiEnable() : Boolean {
        try {
            return NetworkUtils.getWifiEnabled()
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * Finds the configured network whose status is CURRENT and whose SSID, quotes stripped, equals
     * the connected SSID ignoring case. It returns false only when bit 0 (KeyMgmt.NONE) of that
     * network's key management is set, meaning the network is open. Every other outcome returns
     * true, including no match, an SSID of two characters or fewer, and any exception.
     */
    @JvmStatic
    fun wifiHasPassword(context: Context): Boolean {
        try {
            val wifiManager =
                context.getSystemService(android.content.Context.WIFI_SERVICE) as WifiManager
            val connectionInfo = wifiManager.connectionInfo
            val configuredNetworks = wifiManager.configuredNetworks
            var ssid = connectionInfo.ssid
            if (ssid != null && ssid.length > 2) {

                // The platform reports a UTF-8 SSID wrapped in double quotes; stripping them lets
                // it match configured SSIDs stripped the same way.
                if (ssid.startsWith("\"") && ssid.endsWith("\"")) {

                    ssid = ssid.substring(1, ssid.length - 1)

                }

                // 从列表中找自己的ID
                if (configuredNetworks != null && configuredNetworks.size > 0) {

                    for (wifiConf in configuredNetworks) {
                        if (null == wifiConf) {
                            continue
                        }
                        if (wifiConf.status == WifiConfiguration.Status.CURRENT) {
                            var wifiName: String? = null
                            if (!TextUtils.isEmpty(wifiConf.SSID)) {

                                wifiName = wifiConf.SSID

                                if (wifiConf.SSID.startsWith("\"")) {

                                    if (wifiConf.SSID.endsWith("\"")) {
                                        wifiName = wifiConf.SSID.substring(1, wifiConf.SSID.length - 1)
                                    }
                                }
                            }

                            if (TextUtils.isEmpty(ssid) || ssid.equals(wifiName!!, ignoreCase = true)) {
                                return !wifiConf.allowedKeyManagement[0]
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
        return true
    }

    /**
     * Builds a RecWifiInfo from a scan. Every listed channel starts at 9999, and the first listed
     * channel of each band is the default best, so an empty scan yields channels 1, 36 and 149. If
     * anything throws, the stack trace is printed and data is returned as filled so far.
     */
    @JvmStatic
    fun getScanWifiData(res: List<ScanResult>, curBssid: String, rssi: Int): RecWifiInfo {
        val data = RecWifiInfo()
        val sg2Channel =
            LinkedHashMap<Int, ArrayList<WifiData>>()
        val sg2ChannelDbm =
            LinkedHashMap<Int, Int>()
        for (i in g2Channel) {
            sg2Channel[i] = ArrayList()
            // Only these listed channels are ranked: each starts at 9999 plus the summed strengths
            // of the networks that cover it.
            sg2ChannelDbm[i] = 9999
        }
        data.best2gChannel = g2Channel[0]
        data.set2gChannelList(sg2Channel)

        val sg5First =
            LinkedHashMap<Int, ArrayList<WifiData>>()
        val sg5FirstDbm = HashMap<Int, Int>()
        for (i in g5Channel1) {
            sg5First[i] = ArrayList()
            sg5FirstDbm[i] = 9999
        }
        data.best5gChannel1 = g5Channel1[0]
        data.set5gChannel1List(sg5First)

        val sg5Second =
            LinkedHashMap<Int, ArrayList<WifiData>>()
        val sg5SecondDbm = HashMap<Int, Int>()
        for (i in g5Channel2) {
            sg5Second[i] = ArrayList()
            sg5SecondDbm[i] = 9999
        }
        data.best5gChannel2 = g5Channel2[0]
        data.set5gChannel2List(sg5Second)
        var nearDbm: Int
        val wifidata: ArrayList<WifiData> =
            ArrayList<WifiData>()
        try {
            for (wifi in res) {
                val obj = WifiData()
                obj.bssid = wifi.BSSID
                obj.ssid = wifi.SSID
                obj.frequent = wifi.frequency
                // The connected network's strength comes from the rssi argument rather than from
                // its scan entry.
                if (obj.bssid == curBssid) {
                    nearDbm = rssi
                    obj.dbm = nearDbm
                } else {
                    nearDbm = wifi.level
                    obj.dbm = nearDbm
                }
                obj.capabilities = wifi.capabilities
                val frequency = wifi.frequency
                // 2412 MHz is channel 1 and each step is 5 MHz: 2437 gives (2437-2412)/5+1 = 6. On
                // 5 GHz, 5180 gives (5180-5035)/5+7 = 36 and 5745 gives 149.
                val channel: Int = if (frequency <= 2472) {
                    val result = (frequency - 2412) / 5 + 1
                    obj.is5g = false
                    obj.is5gSupport = is5gSupport(wifi.BSSID, res)
                    result
                } else if (frequency <= 5825) {
                    val result = (frequency - 5035) / 5 + 7
                    obj.is5g = true
                    obj.is5gSupport = false
                    result
                } else {
                    0
                }
                obj.channel = channel
                // centerFreq0 is tried first, then centerFreq1, and otherwise the primary
                // frequency is used, so a network without a reported center gets its own channel
                // as center.
                val centerFreq = if (Build.VERSION.SDK_INT >= 23) {
                    if (wifi.centerFreq0 > 0) {
                        wifi.centerFreq0
                    } else {
                        if (wifi.centerFreq1 > 0) {
                            wifi.centerFreq1
                        } else {
                            wifi.frequency
                        }
                    }
                } else {
                    wifi.frequency
                }
                val centerChannel: Int = if (centerFreq <= 2472) {
                    (centerFreq - 2412) / 5 + 1
                } else if (centerFreq <= 5825) {
                    (centerFreq - 5035) / 5 + 7
                } else {
                    0
                }
                obj.channelWidth =
                    if (Build.VERSION.SDK_INT >= 23) wifi.channelWidth else 0
                obj.centerChannel = centerChannel
                if (Build.VERSION.SDK_INT >= 23) {
                    // Any width other than 20 or 40 MHz, 160 MHz and 80+80 included, counts as 80.
                    when (wifi.channelWidth) {
                        ScanResult.CHANNEL_WIDTH_20MHZ -> {
                            obj.band = 20
                        }
                        ScanResult.CHANNEL_WIDTH_40MHZ -> {
                            obj.band = 40
                        }
                        else -> {
                            obj.band = 80
                        }
                    }
                } else {
                    obj.band = 20
                }
                // Networks on a channel that is not listed (channel 0 above 5825 MHz included) are
                // stored for display only; they are not ranked.
                if (channel <= 13) {
                    if (!sg2Channel.containsKey(channel)) {
                        sg2Channel[channel] = ArrayList()
                    }
                    sg2Channel[channel]!!.add(obj)
                } else if (channel <= 64) {
                    if (!sg5First.containsKey(channel)) {
                        sg5First[channel] = ArrayList()
                    }
                    sg5First[channel]!!.add(obj)
                } else {
                    if (!sg5Second.containsKey(channel)) {
                        sg5Second[channel] = ArrayList()
                    }
                    sg5Second[channel]!!.add(obj)
                }
                wifidata.add(obj)
            }

            for (wdata in wifidata) {
                // A network with no channel (0: above 5825 MHz) loads none of these.
                if (wdata.channel == 0) continue
                // A network whose center differs from its primary channel loads the channels
                // around its center instead.
                val base = if ((wdata.channel != wdata.centerChannel)) {
                    wdata.centerChannel
                } else {
                    wdata.channel
                }
                // The network covers band/10 channel numbers on each side of its base, adding its
                // strength as a positive number to each. A 20 MHz network on channel 6 at -50 dBm
                // adds 50 to channels 4 to 8. An 80 MHz one centered on 42 covers 34 to 50, of
                // which 36, 40, 44 and 48 are ranked.
                val spread = wdata.band / 10
                val low = base - spread
                val high = base + spread
                for (i in low..high) {
                    if (sg2ChannelDbm.containsKey(i)) {
                        sg2ChannelDbm[i] =
                            sg2ChannelDbm[i]!! + java.lang.Math.abs(wdata.dbm)
                    }
                    if (sg5FirstDbm.containsKey(i)) {
                        sg5FirstDbm[i] = sg5FirstDbm[i]!! + java.lang.Math.abs(wdata.dbm)
                    }
                    if (sg5SecondDbm.containsKey(i)) {
                        sg5SecondDbm[i] = sg5SecondDbm[i]!! + java.lang.Math.abs(wdata.dbm)
                    }
                }
            }

            // The lowest total wins as the least loaded channel. The comparison is strict, so the
            // first listed channel stays best unless another is strictly lower, and on a tie the
            // earlier pick is kept.
            var minDbm = sg2ChannelDbm[data.best2gChannel]!!
            for (channel in sg2ChannelDbm.keys) {
                if (sg2ChannelDbm[channel]!! < minDbm) {
                    data.best2gChannel = channel
                    minDbm = sg2ChannelDbm[channel]!!
                }
            }

            // These sums sit in a HashMap, so among equal lower totals the pick follows its
            // iteration order rather than channel order.
            minDbm = sg5FirstDbm[data.best5gChannel1]!!
            for (channel in sg5FirstDbm.keys) {
                if (sg5FirstDbm[channel]!! < minDbm) {
                    data.best5gChannel1 = channel
                    minDbm = sg5FirstDbm[channel]!!
                }
            }

            minDbm = sg5SecondDbm[data.best5gChannel2]!!
            for (channel in sg5SecondDbm.keys) {
                if (sg5SecondDbm[channel]!! < minDbm) {
                    data.best5gChannel2 = channel
                    minDbm = sg5SecondDbm[channel]!!
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return data
    }

    /**
     * Joins each byte as two lowercase hex digits separated by colons, printing a negative byte as
     * unsigned: bytes 0x0A and 0xFF give "0a:ff". A null array gives the text "null" and an empty
     * one an empty string.
     */
    fun convertMac(mac: ByteArray?): String {
        if (mac == null) return "null"
        val buf = StringBuilder(18)
        for (aMac in mac) {
            if (buf.isNotEmpty()) buf.append(':')
            buf.append(String.format("%02x", aMac))
        }
        return buf.toString().lowercase()
    }

    /**
     * 2400 and 2500 MHz themselves fall outside the range; likewise 4900 and 5900 for is5GHz
     * below.
     */
    @JvmStatic
    fun is24GHz(freq: Int): Boolean {
        return freq in 2401..2499
    }

    @JvmStatic
    fun is5GHz(freq: Int): Boolean {
        return freq in 4901..5899
    }

    /**
     * Turns the int address from DhcpInfo into dotted form with the platform Formatter; the
     * netmask helper below works the same way.
     */
    @JvmStatic
    fun getIpAddressByWifi(context: Context): String =
        Formatter.formatIpAddress((context.getSystemService(Context.WIFI_SERVICE) as WifiManager).dhcpInfo.ipAddress)

    @JvmStatic
    fun getNetMaskByWifi(context: Context): String =
        Formatter.formatIpAddress((context.getSystemService(Context.WIFI_SERVICE) as WifiManager).dhcpInfo.netmask)

    /**
     * Channel number on the 2.4 GHz grid (2484 MHz is channel 14) and the 5 GHz grid; -1 for any
     * other frequency.
     */
    @JvmStatic
    fun getChannelByFrequency(frequency: Int): Int = when {
        // 5 GHz channels count from 5000 MHz in 5 MHz steps: 5180 gives 36 and 5825 gives 165.
        frequency == 2484 -> 14
        is24GHz(frequency) -> (frequency - 2412) / 5 + 1
        is5GHz(frequency) -> (frequency - 5000) / 5
        else -> -1
    }
}
