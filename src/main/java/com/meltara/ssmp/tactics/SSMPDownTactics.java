/*
 * Mutable holder for the settings of one download test node: addresses, ports, file path, timings,
 * thread count, and HTTP URL and header. It has no logic of its own; callers fill it through
 * setters and read it back through getters. Because it extends SSMPBaseTactics it is Serializable,
 * and with no serialVersionUID declared, Java derives one from the class structure. Adding or
 * removing fields therefore breaks reading instances serialized before the change.
 */
package com.meltara.ssmp.tactics;

public class SSMPDownTactics extends SSMPBaseTactics {
    private String nodeIP;
    private int nodeType;
    private int port;
    private int tcpPort;
    private int updPort;
    private String filePath;
    private int downTime;
    private int ignoreTime;
    private int intervalTime;
    private int overTime;
    private int threadNum;
    private String nodeName;
    private String nodeDistance;
    private String httpUrl;
    private String httpHeader;


    public int getNodeType() {
        return nodeType;
    }

    public String getHttpUrl() {
        return httpUrl;
    }

    /**
     * Unlike the other setters, this one returns the instance so calls can be chained after it.
     */
    public SSMPDownTactics setHttpUrl(String httpUrl) {
        this.httpUrl = httpUrl;
        return this;
    }

    public void setNodeType(int nodeType) {
        this.nodeType = nodeType;
    }

    public String getNodeIP() {
        return nodeIP;
    }

    public void setNodeIP(String nodeIP) {
        this.nodeIP = nodeIP;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getTcpPort() {
        return tcpPort;
    }

    public void setTcpPort(int tcpPort) {
        this.tcpPort = tcpPort;
    }

    public int getUpdPort() {
        return updPort;
    }

    public void setUpdPort(int updPort) {
        this.updPort = updPort;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getDownTime() {
        return downTime;
    }

    public void setDownTime(int downTime) {
        this.downTime = downTime;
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

    public int getOverTime() {
        return overTime;
    }

    public void setOverTime(int overTime) {
        this.overTime = overTime;
    }

    public int getThreadNum() {
        return threadNum;
    }

    public void setThreadNum(int threadNum) {
        this.threadNum = threadNum;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getNodeDistance() {
        return nodeDistance;
    }

    public void setNodeDistance(String nodeDistance) {
        this.nodeDistance = nodeDistance;
    }

    public String getHttpHeader() {
        return httpHeader;
    }

    public void setHttpHeader(String httpHeader) {
        this.httpHeader = httpHeader;
    }

    /**
     * The label reads DownSpeedCoreTactics rather than the class name. nodeType, httpUrl and
     * httpHeader are not printed, so logs built from this string do not show those fields.
     */
    @Override
    public String toString() {
        return "DownSpeedCoreTactics{" +
                "nodeIP='" + nodeIP + '\'' +
                ", port=" + port +
                ", tcpPort=" + tcpPort +
                ", updPort=" + updPort +
                ", filePath='" + filePath + '\'' +
                ", downTime=" + downTime +
                ", ignoreTime=" + ignoreTime +
                ", intervalTime=" + intervalTime +
                ", overTime=" + overTime +
                ", threadNum=" + threadNum +
                ", nodeName='" + nodeName + '\'' +
                ", nodeDistance='" + nodeDistance + '\'' +
                '}';
    }
}
