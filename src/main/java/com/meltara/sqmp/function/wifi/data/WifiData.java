package com.meltara.sqmp.function.wifi.data;

/**
 * SQMP's Wi-Fi result, which MeltaRa holds for the speed test.
 */
public class WifiData {
    private String ssid;
    /**
     * In dBm.
     */
    private int rssi;
    /**
     * In Mbit/s.
     */
    private int linkSpeed;
    private int channel;
    /**
     * How many other access points the device hears on its channel.
     */
    private int channelDis;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * dBm values are negative, and nearer 0 is stronger: -40 beats -80.
     */
    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getLinkSpeed() {
        return linkSpeed;
    }

    public void setLinkSpeed(int linkSpeed) {
        this.linkSpeed = linkSpeed;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getChannelDis() {
        return channelDis;
    }

    /**
     * A count, so 0 means no other access point was heard on the channel.
     */
    public void setChannelDis(int channelDis) {
        this.channelDis = channelDis;
    }
}
