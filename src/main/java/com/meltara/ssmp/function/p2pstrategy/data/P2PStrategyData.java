/*
 * Carries the strategy server's answer as plain fields with getters and setters and no checks, so
 * an unset field stays 0 or null. Its server and timing fields are the counterparts of P2PConfig's
 * svrIp, svrPort, testTime, ignoreTime and intervalTime, and terminalNum is the counterpart of its
 * devNum.
 */
package com.meltara.ssmp.function.p2pstrategy.data;

/**
 * The P2P test's strategy: the host to ping first (with its timeout and count), the P2P server,
 * and the test's timing (test time, ignored start and sample interval, in seconds) and number of
 * terminals.
 */
public class P2PStrategyData {
    /**
     * The first three fields describe the ping that runs ahead of the P2P test, apart from the
     * server and timing that follow.
     */
    private String pingUrl;
    private int pingTimeOut;
    private int pingNum;
    /**
     * The port is held as a string, the same type P2PConfig uses for it, so it can be copied
     * across without conversion; code needing a number must parse it.
     */
    private String svrIp;
    private String svrPort;
    private int testspeedTime;
    private int ignoreTime;
    private int singleTime;
    private int terminalNum;

    public String getPingUrl() {
        return pingUrl;
    }

    public void setPingUrl(String pingUrl) {
        this.pingUrl = pingUrl;
    }

    public int getPingTimeOut() {
        return pingTimeOut;
    }

    public void setPingTimeOut(int pingTimeOut) {
        this.pingTimeOut = pingTimeOut;
    }

    public int getPingNum() {
        return pingNum;
    }

    public void setPingNum(int pingNum) {
        this.pingNum = pingNum;
    }

    public String getSvrIp() {
        return svrIp;
    }

    public void setSvrIp(String svrIp) {
        this.svrIp = svrIp;
    }

    public String getSvrPort() {
        return svrPort;
    }

    public void setSvrPort(String svrPort) {
        this.svrPort = svrPort;
    }

    public int getTestspeedTime() {
        return testspeedTime;
    }

    public void setTestspeedTime(int testspeedTime) {
        this.testspeedTime = testspeedTime;
    }

    public int getIgnoreTime() {
        return ignoreTime;
    }

    public void setIgnoreTime(int ignoreTime) {
        this.ignoreTime = ignoreTime;
    }

    public int getSingleTime() {
        return singleTime;
    }

    public void setSingleTime(int singleTime) {
        this.singleTime = singleTime;
    }

    public int getTerminalNum() {
        return terminalNum;
    }

    public void setTerminalNum(int terminalNum) {
        this.terminalNum = terminalNum;
    }

    /**
     * Lists all nine fields, which is useful for logging a received strategy.
     */
    @Override
    public String toString() {
        return "P2PStrategyData{pingUrl=" + pingUrl + ", pingTimeOut=" + pingTimeOut + ", pingNum=" + pingNum + ", svrIp=" + svrIp
                + ", svrPort=" + svrPort + ", testspeedTime=" + testspeedTime + ", ignoreTime=" + ignoreTime
                + ", singleTime=" + singleTime + ", terminalNum=" + terminalNum + "}";
    }
}
