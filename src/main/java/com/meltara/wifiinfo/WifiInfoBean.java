/*
 * Holds the fields that WifiInfo.wifiInfo() fills for one snapshot of the current connection,
 * along with the scan list, per-channel counts, recommended-channel data and interference count.
 * Every member is a plain getter or setter, and nothing is computed or checked here. Scans and
 * channels are stored by reference, so later changes to the passed objects show through.
 */
package com.meltara.wifiinfo;

import com.meltara.flutter.plugins.model.RecWifiInfo;

import java.util.HashMap;
import java.util.List;

public class WifiInfoBean {

    private String gateway;
    private String bssid;
    /**
     * Signal level from the connection info, later used as the base for the interference cutoff.
     */
    private int rssi;
    /**
     * Name looked up by BSSID through DBUtils.
     */
    private String device;
    private String ssid;
    private String ip;
    /**
     * Integer DNS values from WifiManager's DhcpInfo, left unconverted.
     */
    private int dns1;
    private int dns2;
    private String mask;
    /**
     * For the same SSID, WifiInfo keeps the highest value seen so far.
     */
    private int linkSpeed;
    private boolean isWifiEnable;
    private int netWorkId;
    /**
     * Raw width code 0-4 from the scan result (0 before API 23), as opposed to band, which is in
     * MHz.
     */
    private int channelWidth;
    private boolean is5G;
    private boolean is5GSupport;
    private boolean is24G;
    /**
     * Frequency in MHz, -1 before Lollipop until a matching scan entry replaces it.
     */
    private int frequency;
    private int channel;
    /**
     * "unknown" until a scan entry matches, "" when WifiUtil reports no password, otherwise the
     * comma list from formatCapabilities.
     */
    private String capabilities;
    /**
     * Width in MHz: 20, 40, 80 or 160.
     */
    private int band;
    /**
     * Initially the channel, or -1 when the frequency is unknown; a matching scan entry replaces
     * it.
     */
    private int centerChannel;
    private boolean hasPassword;
    /**
     * Number of interfering neighbours from disturb24GHz or disturb5GHz.
     */
    private int disturb;


    private List<ScanWIFiBean> scans;
    /**
     * Maps primary channel to network count; WifiInfo passes its working map itself.
     */
    private HashMap<Integer, Integer> channels;
    private RecWifiInfo recChannel;

    public RecWifiInfo getRecChannel() {
        return recChannel;
    }

    public void setRecChannel(RecWifiInfo recChannel) {
        this.recChannel = recChannel;
    }

    public HashMap<Integer, Integer> getChannels() {
        return channels;
    }

    public void setChannels(HashMap<Integer, Integer> channels) {
        this.channels = channels;
    }

    public int getCenterChannel() {
        return centerChannel;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public List<ScanWIFiBean> getScans() {
        return scans;
    }

    public void setScans(List<ScanWIFiBean> scans) {
        this.scans = scans;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getDns1() {
        return dns1;
    }

    public void setDns1(int dns1) {
        this.dns1 = dns1;
    }

    public int getDns2() {
        return dns2;
    }

    public void setDns2(int dns2) {
        this.dns2 = dns2;
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public int getLinkSpeed() {
        return linkSpeed;
    }

    public void setLinkSpeed(int linkSpeed) {
        this.linkSpeed = linkSpeed;
    }

    public boolean isWifiEnable() {
        return isWifiEnable;
    }

    public void setWifiEnable(boolean wifiEnable) {
        isWifiEnable = wifiEnable;
    }

    public int getNetWorkId() {
        return netWorkId;
    }

    public void setNetWorkId(int netWorkId) {
        this.netWorkId = netWorkId;
    }

    public int getChannelWidth() {
        return channelWidth;
    }

    public void setChannelWidth(int channelWidth) {
        this.channelWidth = channelWidth;
    }

    public boolean isIs5G() {
        return is5G;
    }

    public void setIs5G(boolean is5G) {
        this.is5G = is5G;
    }

    public boolean isIs5GSupport() {
        return is5GSupport;
    }

    public void setIs5GSupport(boolean is5GSupport) {
        this.is5GSupport = is5GSupport;
    }

    public boolean isIs24G() {
        return is24G;
    }

    public void setIs24G(boolean is24G) {
        this.is24G = is24G;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public String getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }

    public int getBand() {
        return band;
    }

    public void setBand(int band) {
        this.band = band;
    }

    /**
     * Returns the same field as getCenterChannel.
     */
    public int isCenterChannel() {
        return centerChannel;
    }

    public void setCenterChannel(int centerChannel) {
        this.centerChannel = centerChannel;
    }

    public boolean isHasPassword() {
        return hasPassword;
    }

    public void setHasPassword(boolean hasPassword) {
        this.hasPassword = hasPassword;
    }

    public int getDisturb() {
        return disturb;
    }

    public void setDisturb(int disturb) {
        this.disturb = disturb;
    }

    @Override
    public String toString() {
        // Includes the scan list and the channel map, so the output grows with the number of
        // networks.
        return "WifiInfoBean{" +
                "gateway='" + gateway + '\'' +
                ", bssid='" + bssid + '\'' +
                ", rssi=" + rssi +
                ", device='" + device + '\'' +
                ", ssid='" + ssid + '\'' +
                ", ip='" + ip + '\'' +
                ", dns1=" + dns1 +
                ", dns2=" + dns2 +
                ", mask='" + mask + '\'' +
                ", linkSpeed=" + linkSpeed +
                ", isWifiEnable=" + isWifiEnable +
                ", netWorkId=" + netWorkId +
                ", channelWidth=" + channelWidth +
                ", is5G=" + is5G +
                ", is5GSupport=" + is5GSupport +
                ", is24G=" + is24G +
                ", frequency=" + frequency +
                ", channel=" + channel +
                ", capabilities='" + capabilities + '\'' +
                ", band=" + band +
                ", centerChannel=" + centerChannel +
                ", hasPassword=" + hasPassword +
                ", disturb=" + disturb +
                ", scans=" + scans +
                ", channels=" + channels +
                ", recChannel=" + recChannel +
                '}';
    }

}
