package com.meltara.PingUtil;

/**
 * One traceroute hop: the address that answered (empty when none did), the time taken in ms
 * ("*" when none), and the hop number.
 */
public class TraceRouteBean {

    /**
     * Empty, not null, when no host answered this hop; time is then "*" rather than a number of
     * ms.
     */
    private String host;
    private String time;
    /**
     * In traceroute the hop number is the TTL the probe was sent with, so the router that distance
     * away answers.
     */
    private int ttl;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getTtl() {
        return ttl;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }
}
