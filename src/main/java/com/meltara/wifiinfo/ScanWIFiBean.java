/*
 * Plain mutable record of one scanned network, filled by setters and read by getters. Nothing here
 * validates a value or keeps the fields consistent with each other, so callers must set each field
 * themselves.
 */
package com.meltara.wifiinfo;

/**
 * One scanned network as WifiInfo lists it: frequency in MHz, band in MHz of width, channelWidth
 * the raw ScanResult width code.
 */
public class ScanWIFiBean {

    private String bssid;
    private String ssid;
    private int frequency;
    /**
     * Set separately from is24G and frequency. The class derives neither flag from the other
     * fields, so both flags may be false, or both true, unless the caller prevents it.
     */
    private boolean is5G;
    private boolean is24G;
    private int rssi;
    /**
     * The scan's capability text as given; this class does not parse it.
     */
    private String capabilities;
    private int channelWidth;
    private int band;
    /**
     * Held apart from channel; no conversion between the two, or from frequency, happens here.
     */
    private int centerChannel;
    /**
     * Independent of is5G; neither flag is derived from the other here.
     */
    private boolean is5gSupport;
    private int channel;

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public boolean isIs5G() {
        return is5G;
    }

    public void setIs5G(boolean is5G) {
        this.is5G = is5G;
    }

    public boolean isIs24G() {
        return is24G;
    }

    public void setIs24G(boolean is24G) {
        this.is24G = is24G;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }

    public int getChannelWidth() {
        return channelWidth;
    }

    public void setChannelWidth(int channelWidth) {
        this.channelWidth = channelWidth;
    }

    public void setBand(int band) {
        this.band = band;
    }

    public int getCenterChannel() {
        return centerChannel;
    }

    public void setCenterChannel(int centerChannel) {
        this.centerChannel = centerChannel;
    }

    public boolean isIs5gSupport() {
        return is5gSupport;
    }

    public void setIs5gSupport(boolean is5gSupport) {
        this.is5gSupport = is5gSupport;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }
}
