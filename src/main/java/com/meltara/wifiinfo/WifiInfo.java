/*
 * Builds a snapshot of the current Wi-Fi connection and nearby networks by combining WifiManager
 * connection data, DHCP data and repeated scan results into a WifiInfoBean. wifiInfo() fills a
 * bean from the connection info, then walks the scan results to build ScanWIFiBean entries and
 * per-channel counts. It then copies band, width, capabilities and center channel from the scan
 * entry whose SSID matches the connection. It counts interfering neighbours with disturb24GHz or
 * disturb5GHz, and finally reconciles the result with the bean cached from the previous call for
 * the same SSID.
 */
package com.meltara.wifiinfo;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.meltara.baseutil.utils.DBUtils;
import com.meltara.baseutil.utils.NetUtils;
import com.meltara.flutter.plugins.utils.WifiUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WifiInfo {
    /**
     * Set once by the constructor; wifiInfo() uses this context, not the ones passed to the
     * wrapper methods.
     */
    private Context context;

    public WifiInfo(Context context) {
        this.context = context;
    }

    /**
     * Shared instance handed out by newInstance; the wifiInfoBean cache below lives on it, so it
     * persists between calls.
     */
    private static WifiInfo wifiInfo;

    /**
     * Double-checked creation: only the context given on the first call is kept, and later callers
     * get that same instance whatever context they pass.
     */
    public static WifiInfo newInstance(Context context) {

        if (wifiInfo == null) {
            synchronized (WifiInfo.class) {
                if (wifiInfo == null) {
                    wifiInfo = new WifiInfo(context);
                }
            }
        }
        return wifiInfo;
    }

    /**
     * Delegates to NetUtils with the caller's context rather than the stored one.
     */
    public Boolean isWIFIEnable(Context context) {
        return NetUtils.isWifiEnable(context);
    }

    public Boolean isWIFIConnect(Context context) {
        return NetUtils.isWifiConnected(context);
    }

    /**
     * 去除双引号，空或未知的ssid返回 Hidden SSID
     */
    private String replaceSSID(String ssid) {
        // Example: "\"Home\"" returns "Home"; "" and "<unknown ssid>" both return "Hidden SSID";
        // any other text is returned unchanged.
        if (ssid.isEmpty())
            return "Hidden SSID";
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        } else if ((ssid.equals("unknown") || ssid.equals("<unknown ssid>"))
                && !ssid.isEmpty()) {
            return "Hidden SSID";
        }
        return ssid;
    }

    /**
     * Keeps only WPA/WEP security text, reshaped into a comma list; anything without WPA or WEP
     * becomes "".
     */
    private String formatCapabilities(String str) {
        if (str == null || str.isEmpty()) {
            return "";
        }
        if (str.toUpperCase().contains("WPA")
                || str.toUpperCase().contains("WEP")) {
            if (str.trim().toUpperCase().equals("")
                    || str.trim().toUpperCase().equals("[ESS]")
                    || str.trim().toUpperCase().equals("ESS")) {
                return "";
            }
            //WPA-PSK-CCMP+TKIP [ESS]
            str = str.replace("[", "");
            str = str.replace("]", ",");
            if (str.length() > 1) {
                return str.substring(0, str.length() - 1);
            }
            return str;
        }

        return "";
    }

    /**
     * Counts 5 GHz neighbours in the same sub-band whose channel lies in the window around
     * disturbChannel and whose signal is no more than wifiRssi dB below the connected one.
     */
    private int disturb5GHz(WifiInfoBean wifiInfoBean, int wifiRssi, int disturbBandWidth, int disturbChannel, boolean isDisturbCenterChannel, List<ScanWIFiBean> wifiList) {
        // A zero width or zero channel falls back to the connected bean's own values; with
        // isDisturbCenterChannel the center channel is used for both the window and the
        // neighbours.
        disturbBandWidth = disturbBandWidth == 0 ? wifiInfoBean.getChannelWidth() : disturbBandWidth;
        if (disturbChannel == 0) {
            disturbChannel = isDisturbCenterChannel ? wifiInfoBean.getCenterChannel() : wifiInfoBean.getChannel();
        }
        // Example: connected at -50 dBm with wifiRssi 10 gives a cutoff of -60, so a neighbour at
        // -58 counts and one at -65 does not.
        int disturbRssi = wifiInfoBean.getRssi() - wifiRssi;
        int disturbLen = 0;
        //是否为低频段 36-64
        boolean isLow5G = disturbChannel >= 36 && disturbChannel <= 64;
        List<Integer> disturbChannels = disturb5GHzChannels(wifiRssi, disturbBandWidth, disturbChannel);
        // Works on a copy so the caller's scan list is left unchanged.
        List<ScanWIFiBean> list = new ArrayList<>(wifiList);
        //移除同mac、不是5G以及不在同一频段的wifi
        for (int i = 0; i < list.size(); i++) {
            ScanWIFiBean bean = list.get(i);
            // Keeps 5G entries with another BSSID: if the connection is on 36-64, only neighbours
            // at or below 64; otherwise only those outside 36-64.
            if (bean.isIs5G() && !bean.getBssid().equals(wifiInfoBean.getBssid()) && ((isLow5G && bean.getChannel() <= 64) || (!isLow5G && (bean.getChannel() < 36 || bean.getChannel() > 64)))) {
            } else {
                list.remove(bean);
                // Steps back because remove shifts the next element into slot i.
                i--;
            }
        }
        for (ScanWIFiBean scanWIFiBean : list) {
            for (Integer disChannel : disturbChannels) {
                int wifiChannel = isDisturbCenterChannel ? scanWIFiBean.getCenterChannel() : scanWIFiBean.getChannel();
                // The window channels are distinct, so each neighbour adds at most one.
                if (disChannel == wifiChannel
                        && scanWIFiBean.getRssi() >= disturbRssi)
                    disturbLen++;
            }
        }
        return disturbLen;
    }

    /**
     * Same count as disturb5GHz, but for non-5G neighbours with a different BSSID, with the window
     * clipped to channels 1-13.
     */
    private int disturb24GHz(WifiInfoBean wifiInfoBean, int wifiRssi, int disturbBandWidth, int disturbChannel, boolean isDisturbCenterChannel, List<ScanWIFiBean> wifiList) {
        disturbBandWidth = disturbBandWidth == 0 ? wifiInfoBean.getChannelWidth() : disturbBandWidth;
        if (disturbChannel == 0) {
            disturbChannel = isDisturbCenterChannel ? wifiInfoBean.getCenterChannel() : wifiInfoBean.getChannel();
        }
        // Neighbours need a level of at least the connected RSSI minus wifiRssi to count.
        int disturbRssi = wifiInfoBean.getRssi() - wifiRssi;
        List<Integer> disturbChannels = disturb24GHzChannels(wifiRssi, disturbBandWidth, disturbChannel);
        int disturbLen = 0;
        List<ScanWIFiBean> list = new ArrayList<>(wifiList);
        //移除同mac以及5G的wifi
        for (int i = 0; i < list.size(); i++) {
            ScanWIFiBean bean = list.get(i);
            if (!bean.isIs5G() && !bean.getBssid().equals(wifiInfoBean.getBssid())) {
            } else {
                list.remove(bean);
                i--;
            }
        }
        for (ScanWIFiBean scanWIFiBean : list) {
            for (Integer disChannel : disturbChannels) {
                int wifiChannel = isDisturbCenterChannel ? scanWIFiBean.getCenterChannel() : scanWIFiBean.getChannel();
                if (disChannel == wifiChannel
                        && scanWIFiBean.getRssi() >= disturbRssi)
                    disturbLen++;
            }

        }

        return disturbLen;

    }

    /**
     * 转换带宽
     */
    private int convertBandWidth(int band) {
        // Maps a channel-width code to MHz for the window: codes 0 and 1 give 20, every other code
        // gives 80.
        if (band == 0) {
            return 20;
        } else if (band == 1) {
            return 20;
        }
        return 80;
    }

    private List<Integer> disturb24GHzChannels(int wifiRssi, int band, int channel) {
        List<Integer> list = new ArrayList<>();
        // The division is integer, so 20 gives 2 and 80 gives 8. Example: channel 6 at code 0
        // yields 4..8; channel 1 yields 1..3 because values below 1 are dropped.
        int leng = Math.round(convertBandWidth(band) / 10);
        for (int i = -leng; i <= leng; i++) {
            int current = channel + i;
            if (current > 0 && current <= 13 && !list.contains(current)) {
                list.add(current);
            }
        }
        // Falls back to the channel itself when nothing in the window is a valid channel.
        if (list.isEmpty())
            list.add(channel);
        return list;
    }

    private List<Integer> disturb5GHzChannels(int wifiRssi, int band, int channel) {
        List<Integer> list = new ArrayList<>();
        //5G频段 36-64，149-165
        int leng = Math.round(convertBandWidth(band) / 10);
        for (int i = -leng; i <= leng; i++) {
            int current = channel + i;
            if ((current >= 36 && current <= 64) || (current >= 149 && current <= 165) && !list.contains(current)) {
                list.add(current);
            }
        }
        if (list.isEmpty())
            list.add(channel);
        return list;
    }

    /**
     * Last result that carried real capabilities or width; reused while the SSID stays the same.
     */
    private WifiInfoBean wifiInfoBean;

    /**
     * Returns an empty bean with default fields when Wi-Fi is off; otherwise it gathers, merges
     * and caches as described above.
     */
    public WifiInfoBean wifiInfo() {
        WifiManager wm = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        if (wm.isWifiEnabled() == false) {
            return new WifiInfoBean();
        }
        // Null BSSID or SSID become ""; this ssid has its quotes stripped and is matched against
        // scan entries further down.
        final String bssid = wm.getConnectionInfo().getBSSID() == null ? "" : wm.getConnectionInfo().getBSSID();
        String ssid = wm.getConnectionInfo().getSSID() == null ? "" : wm.getConnectionInfo().getSSID().replace("\"", "");
        final android.net.wifi.WifiInfo info = wm.getConnectionInfo();
        // Placeholder values set here ("unknown" capabilities, width 0, band 20) are overwritten
        // when a matching scan entry is found.
        WifiInfoBean wifiInfo = new WifiInfoBean() {
            {
                //网关
                setGateway(NetUtils.getGateway(context));
                //wifi强度
                setRssi(info.getRssi());
                //bssid
                setBssid(bssid);
                //设备厂商
                setDevice(DBUtils.queryNameByMac(context, bssid));
                //ssid名称
                setSsid(replaceSSID(info.getSSID()));
                //路由分配的IP地址
                setIp(WifiUtil.getIpAddressByWifi(context));
                //DNS1
                setDns1(wm.getDhcpInfo().dns1);
                //DNS2
                setDns2(wm.getDhcpInfo().dns2);
                //子网掩码
                setMask(WifiUtil.getNetMaskByWifi(context));
                //连接速度
                setLinkSpeed(info.getLinkSpeed());
                //wifi是否开启
                setWifiEnable(wm.isWifiEnabled());
                //networkid
                setNetWorkId(info.getNetworkId());
                //频宽
                setChannelWidth(0);
                //5G
                setIs5G(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (info.getFrequency() >= 4901 && info.getFrequency() <= 5899));
                //5G支持情况
                setIs5GSupport(false);
                //频率
                setFrequency(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? info.getFrequency() : -1);
                //wifi类型
                setCapabilities("unknown");
                //频道
                setChannel(WifiUtil.getChannelByFrequency(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? info.getFrequency() : -1));
                //频宽 M
                setBand(20);
                //中心频道
                setCenterChannel(this.getFrequency() > 0 ? this.getChannel() : -1);
                //是否有密码
                setHasPassword(WifiUtil.wifiHasPassword(context));
                // Clears capabilities when WifiUtil reports no password, so such networks never
                // keep the "unknown" marker.
                if (!WifiUtil.wifiHasPassword(context)) {
                    setCapabilities("");
                }
            }

        };

        // wifis records the first BSSID seen for each raw SSID, so only one scan entry is built
        // per SSID.
        List<ScanWIFiBean> scans = new ArrayList<>();
        Map<String, String> wifis = new HashMap<>();
        HashMap<Integer, Integer> tempChannels = new HashMap<>();

        // Makes four passes over getScanResults; repeated SSIDs only add band flags to the entry
        // already built.
        for (int i = 0; i <= 3; i++) {
            final List<ScanResult> results = wm.getScanResults();
            for (ScanResult scanResult : results) {
                if (!wifis.containsKey(scanResult.SSID)) {
                    final boolean is5Ghz = WifiUtil.is5GHz(scanResult.frequency);
                    final boolean is24Ghz = WifiUtil.is24GHz(scanResult.frequency);
                    int frequency = scanResult.frequency;
                    int centerChannel = WifiUtil.getChannelByFrequency(scanResult.frequency);
                    if (Build.VERSION.SDK_INT >= 23) {
                        // On API 23 and later, the center channel is computed from centerFreq0,
                        // then centerFreq1, and otherwise from the primary frequency.
                        frequency = scanResult.centerFreq0 > 0 ? scanResult.centerFreq0 : scanResult.centerFreq1 > 0 ? scanResult.centerFreq1 : scanResult.frequency;
                    }
                    // Example: 2437 MHz gives (2437-2412)/5+1 = 6; 5180 gives (5180-5035)/5+7 =
                    // 36; 5745 gives 149. Above 5825 the value from getChannelByFrequency is kept.
                    if (frequency <= 2472) {
                        //2.4
                        centerChannel = (frequency - 2412) / 5 + 1;
                    } else if (frequency <= 5825) {
                        //5
                        centerChannel = (frequency - 5035) / 5 + 7;
                    }
                    final int bandWidth = Build.VERSION.SDK_INT >= 23 ? scanResult.channelWidth : 0;
                    // Width code 1 gives 40 MHz, 2 gives 80, 3 or 4 give 160, any other nonzero
                    // code gives 80; code 0 or an API level below 23 gives 20.
                    final int band = Build.VERSION.SDK_INT >= 23 && bandWidth != 0 ? (bandWidth == 1 ? 40 : (bandWidth == 2 ? 80 : ((bandWidth == 3 || bandWidth == 4) ? 160 : 80))) : 20;
                    final int finalCenterChannel = centerChannel;
                    int chan = WifiUtil.getChannelByFrequency(((scanResult.frequency)));
                    scans.add(new ScanWIFiBean() {
                        {
                            //bssid
                            setBssid(scanResult.BSSID);

                            //ssid
                            setSsid(replaceSSID(scanResult.SSID));
                            //频率
                            setFrequency(scanResult.frequency);
                            //5G
                            setIs5G(is5Ghz);
                            //24
                            setIs24G(is24Ghz);
                            //强度
                            setRssi(scanResult.level);
                            setCapabilities(formatCapabilities(scanResult.capabilities));
                            //频宽
                            setChannelWidth(bandWidth);
                            //频宽 M
                            setBand(band);
                            //中心频道
                            setCenterChannel(finalCenterChannel);
                            //5G支持情况
                            setIs5gSupport(is5Ghz ? false : WifiUtil.is5gSupport(scanResult.BSSID, results));

                            //统计各频道的wifi数量
                            int len = WifiUtil.getChannelByFrequency(((scanResult.frequency)));
                            // Counts networks per primary channel, and only for the first entry of
                            // each SSID.
                            if (tempChannels.containsKey(len)) {
                                tempChannels.put(len, tempChannels.get(len) != null ? tempChannels.get(len) + 1 : 0);
                            } else {
                                tempChannels.put(len, 1);
                            }
                            setChannel(chan);
                        }
                    });
                    // Hands over the same map on every addition, so the bean ends up holding the
                    // final counts.
                    wifiInfo.setChannels(tempChannels);
                    wifis.put(scanResult.SSID, scanResult.BSSID);
                } else {
                    // Raises the 5G or 2.4G flag on entries whose SSID equals the raw scan SSID,
                    // so one SSID seen on both bands ends up with both flags.
                    for (ScanWIFiBean scanWIFiBean : scans) {
                        if (scanWIFiBean.getSsid().equals(scanResult.SSID)) {
                            final boolean is5Ghz = WifiUtil.is5GHz(scanResult.frequency);
                            final boolean is24Ghz = WifiUtil.is24GHz(scanResult.frequency);
                            if (is5Ghz)
                                scanWIFiBean.setIs5G(is5Ghz);
                            if (is24Ghz)
                                scanWIFiBean.setIs24G(is24Ghz);
                        }
                    }
                }
            }
        }
        for (ScanWIFiBean scanWIFiBean : scans) {
            // A matching entry supplies the frequency, flags, width, band, capabilities and center
            // channel; if several match, the last one wins.
            if (scanWIFiBean.getSsid().equals(ssid)) {
                wifiInfo.setFrequency(scanWIFiBean.getFrequency());
                wifiInfo.setChannel(WifiUtil.getChannelByFrequency(scanWIFiBean.getFrequency()));
                wifiInfo.setIs5G(scanWIFiBean.isIs5G());
                wifiInfo.setIs24G(scanWIFiBean.isIs24G());
                wifiInfo.setIs5GSupport(scanWIFiBean.isIs5gSupport());
                wifiInfo.setChannelWidth(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? scanWIFiBean.getChannelWidth() : 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Width codes outside 0-4 leave the band at its earlier value.
                    switch (wifiInfo.getChannelWidth()) {
                        case 0:
                            wifiInfo.setBand(20);
                            break;
                        case 1:
                            wifiInfo.setBand(40);
                            break;
                        case 2:
                            wifiInfo.setBand(80);
                            break;
                        case 3:
                        case 4:
                            wifiInfo.setBand(160);
                            break;
                    }
                } else {
                    wifiInfo.setBand(20);
                }
                wifiInfo.setCapabilities(scanWIFiBean.getCapabilities());
                if (!WifiUtil.wifiHasPassword(context)) {
                    wifiInfo.setCapabilities("");
                }
                wifiInfo.setCenterChannel(scanWIFiBean.getCenterChannel());
            }
        }
        // Scan results are read once more for getScanWifiData; the scan list stored on the bean is
        // a separate copy of scans.
        final List<ScanResult> scanResults = wm.getScanResults();
        wifiInfo.setScans(new ArrayList<ScanWIFiBean>() {
            {
                addAll(scans);
            }
        });

        wifiInfo.setRecChannel(WifiUtil.getScanWifiData(scanResults, wifiInfo.getBssid(), wifiInfo.getRssi()));
        // The interference count uses a 10 dB margin and the center channel on both sides.
        if (wifiInfo.isIs5G())
            wifiInfo.setDisturb(disturb5GHz(wifiInfo, 10, wifiInfo.getChannelWidth(), wifiInfo.getCenterChannel(), true, scans));
        else
            wifiInfo.setDisturb(disturb24GHz(wifiInfo, 10, wifiInfo.getChannelWidth(), wifiInfo.getCenterChannel(), true, scans));

        //同一ssid时沿用上次结果中的连接速度、加密类型及频宽
        if (this.wifiInfoBean != null && !this.wifiInfoBean.getSsid().equals(wifiInfo.getSsid())) {
            this.wifiInfoBean = null;
        }
        if (this.wifiInfoBean != null) {
            // For the same SSID, the reported link speed is the highest seen so far, and the cache
            // is raised when the new value is higher.
            if (wifiInfo.getLinkSpeed() <= this.wifiInfoBean.getLinkSpeed()) {
                wifiInfo.setLinkSpeed(this.wifiInfoBean.getLinkSpeed());
            } else {
                this.wifiInfoBean.setLinkSpeed(wifiInfo.getLinkSpeed());
            }
        }
        // When no scan entry matched, the placeholders are still in place: with no cache the
        // result is returned as is, otherwise the cached capabilities, width and band are filled
        // in. Any other result becomes the new cache.
        if (wifiInfo.getCapabilities().equals("unknown")
                && wifiInfo.getChannelWidth() == 0 && wifiInfo.getBand() == 20) {
            if (this.wifiInfoBean == null) {
                return wifiInfo;
            }
            wifiInfo.setCapabilities(this.wifiInfoBean.getCapabilities());
            wifiInfo.setChannelWidth(this.wifiInfoBean.getChannelWidth());
            wifiInfo.setBand(this.wifiInfoBean.getBand());
        } else {
            this.wifiInfoBean = wifiInfo;
        }
        return wifiInfo;
    }

}
