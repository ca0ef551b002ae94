package com.meltara.ssmp.tactics;

/**
 * Per-node ping settings: the host to ping, how many times, the timeout in ms, and the port for the
 * TCP fallback (the download port when the server gives none).
 */
public class SSMPPingTactics extends SSMPBaseTactics {
    /**
     * Host that is pinged.
     */
    private String host;
    /**
     * Port for the TCP fallback; the download port when the server sends none.
     */
    private int port;
    /**
     * Milliseconds, unlike PingConfig's whole-run deadline in seconds.
     */
    private int timeout;
    /**
     * How many times to ping the host.
     */
    private int times;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimes() {
        return times;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    @Override
    public String toString() {
        return "PingTactics{host=" + host + ", port=" + port + ", timeout=" + timeout + ", times=" + times + "}";
    }
}
