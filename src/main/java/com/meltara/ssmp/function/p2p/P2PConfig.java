package com.meltara.ssmp.function.p2p;

/**
 * A P2P test's settings: this terminal (link type 0 none, 1 Ethernet, 2 Wi-Fi, 3 mobile; MAC;
 * province code; operator 1 China Mobile, 2 China Unicom, 3 China Telecom, 4 other), the P2P
 * server, and the timing from the strategy in seconds: test time per phase, ignored start and
 * sample interval.
 */
public class P2PConfig {
    /**
     * Ethernet is 1 and Wi-Fi is 2 here, the reverse of TerminalData's netType.
     */
    private int ucLinkType;
    private String acMac;
    private String ucProvince;
    /**
     * Takes the codes 1 to 4 from the class comment, not the letters TerminalData uses.
     */
    private int ucOptName;
    private String svrIp;
    /**
     * The port is kept as a string, as P2PStrategyData gives it.
     */
    private String svrPort;
    /**
     * Seconds per phase, so 10 runs about 10 s of download and then 10 s of upload.
     */
    private int testTime;
    /**
     * Seconds at the start that are not counted: with a test time of 10 and 2 here, 8 s are
     * measured.
     */
    private int ignoreTime;
    /**
     * Sample interval in seconds; 1 gives one sample a second.
     */
    private int intervalTime;
    private int devNum;

    public void setUcLinkType(int ucLinkType) {
        this.ucLinkType = ucLinkType;
    }

    public void setAcMac(String acMac) {
        this.acMac = acMac;
    }

    public void setUcProvince(String ucProvince) {
        this.ucProvince = ucProvince;
    }

    public void setUcOptName(int ucOptName) {
        this.ucOptName = ucOptName;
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

    public int getTestTime() {
        return testTime;
    }

    public void setTestTime(int testTime) {
        this.testTime = testTime;
    }

    public int getIgnoreTime() {
        return ignoreTime;
    }

    public void setIgnoreTime(int ignoreTime) {
        this.ignoreTime = ignoreTime;
    }

    public int getIntervalTime() {
        return intervalTime;
    }

    public void setIntervalTime(int intervalTime) {
        this.intervalTime = intervalTime;
    }

    public void setDevNum(int devNum) {
        this.devNum = devNum;
    }
}
