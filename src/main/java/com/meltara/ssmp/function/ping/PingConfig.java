package com.meltara.ssmp.function.ping;

/**
 * Ping settings; 0 keeps the node's value (count, timeout) or the default size of 32 bytes.
 */
public class PingConfig {
    /**
     * Zero keeps the node's ping count.
     */
    private int pingCount;
    /**
     * The whole ping's deadline in seconds.
     */
    private int pingTimeOut;
    /**
     * Zero selects the default packet size of 32 bytes.
     */
    private int pingSize;

    public int getPingCount() {
        return pingCount;
    }

    public void setPingCount(int pingCount) {
        this.pingCount = pingCount;
    }

    /**
     * Seconds for the whole ping, unlike TcpConfig's per-connect timeout in ms.
     */
    public int getPingTimeOut() {
        return pingTimeOut;
    }

    public void setPingTimeOut(int pingTimeOut) {
        this.pingTimeOut = pingTimeOut;
    }

    public int getPingSize() {
        return pingSize;
    }

    @Override
    public String toString() {
        return "PingConfig{pingCount=" + pingCount + ", pingTimeOut=" + pingTimeOut + ", pingSize=" + pingSize + "}";
    }
}
