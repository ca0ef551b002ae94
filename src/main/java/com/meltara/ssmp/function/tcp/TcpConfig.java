package com.meltara.ssmp.function.tcp;

/**
 * TCP connect test settings; 0 keeps the node's times and timeout.
 */
public class TcpConfig {
    /**
     * Number of connects to time; zero keeps the node's count.
     */
    private int tcpCount;
    /**
     * Each connect's timeout in ms.
     */
    private int tcpTimeOut;

    public int getTcpCount() {
        return tcpCount;
    }

    public int getTcpTimeOut() {
        return tcpTimeOut;
    }
}
