/*
 * Mutable holder for the settings of one upload test node. It carries the same addresses, ports,
 * file path, timings, thread count, and HTTP URL and header as the download tactics, but has
 * upTime in place of downTime and no node name or distance. It is Serializable through
 * SSMPBaseTactics and declares no serialVersionUID, so changing its fields changes the derived one
 * and breaks older serialized instances. There is no toString override, so logging an instance
 * prints only the default class name and hash.
 */
package com.meltara.ssmp.tactics;

public class SSMPUpTactics extends SSMPBaseTactics {
    private String nodeIP;
    private int nodeType;
    private int port;
    private int tcpPort;
    private int updPort;
    private String filePath;
    private int upTime;
    private int ignoreTime;
    private int intervalTime;
    private int overTime;
    private int threadNum;
    private String httpUrl;
    private String httpHeader;

    public int getNodeType() {
        return nodeType;
    }

    public void setNodeType(int nodeType) {
        this.nodeType = nodeType;
    }

    public String getHttpUrl() {
        return httpUrl;
    }

    /**
     * Only this setter returns the instance, which allows chaining after it; the others return
     * void.
     */
    public SSMPUpTactics setHttpUrl(String httpUrl) {
        this.httpUrl = httpUrl;
        return this;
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

    public int getUpTime() {
        return upTime;
    }

    public void setUpTime(int upTime) {
        this.upTime = upTime;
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

    public String getHttpHeader() {
        return httpHeader;
    }

    public void setHttpHeader(String httpHeader) {
        this.httpHeader = httpHeader;
    }
}
