package com.meltara.landeivces;

/**
 * One device on the local network: vendor name (from the MAC), IPv4 address, MAC and neighbour
 * state ("REACHABLE", "STALE").
 */
public class LanDeviceBean {

    /**
     * All four fields start null and the setters check nothing, so readers must expect null.
     */
    private String device;
    private String ip;
    private String mac;
    /**
     * Kept exactly as given, with no check against the known states.
     */
    private String status;

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
