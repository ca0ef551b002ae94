/*
 * Serializable holder for one node's download test parameters: server address and ports, file
 * path, timing values, thread count, node name, distance, type, HTTP header and protocol. It has
 * no logic beyond getters, setters and toString. P2PManager.runTransfer fills only nodeIP, port,
 * downTime, ignoreTime and intervalTime, so every other field keeps its Java default of 0 or null
 * there.
 */
package com.meltara.ssmp.function.node.data;

import java.io.Serializable;

/**
 * 节点下载数据
 */
public class NodeDownloadData implements Serializable {

    /**
     * Set by runTransfer to the P2P server address from the config, and paired with port below.
     */
    private String nodeIP;
    /**
     * runTransfer parses this from the config's server port string. A non-numeric string ends the
     * run through onFail before this node reaches the download test.
     */
    private int port;
    private int tcpPort;
    private int udpPort;
    private String filePath;
    /**
     * downTime, ignoreTime and intervalTime each receive a config value times 1000 in runTransfer,
     * so a testTime of 15 yields 15000. The int multiply wraps for config values above 2147483.
     */
    private int downTime;
    private int ignoreTime;
    private int intervalTime;
    private int overTime;
    private int threadNum;
    private String nodeName;
    private String nodeDistance;
    // 节点类型
    private int nodeType;
    private String httpHeader;
    // 下载的协议
    private String protocol;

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

    public int getUdpPort() {
        return udpPort;
    }

    public void setUdpPort(int udpPort) {
        this.udpPort = udpPort;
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

    public int getNodeType() {
        return nodeType;
    }

    public void setNodeType(int nodeType) {
        this.nodeType = nodeType;
    }

    public String getHttpHeader() {
        return httpHeader;
    }

    public void setHttpHeader(String httpHeader) {
        this.httpHeader = httpHeader;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    @Override
    public String toString() {
        // String fields print in single quotes, and a null one prints as null. Every field
        // appears, in declaration order, so a new field also needs adding here.
        return "NodeDownloadData{" +
                "nodeIP='" + nodeIP + '\'' +
                ", port=" + port +
                ", tcpPort=" + tcpPort +
                ", udpPort=" + udpPort +
                ", filePath='" + filePath + '\'' +
                ", downTime=" + downTime +
                ", ignoreTime=" + ignoreTime +
                ", intervalTime=" + intervalTime +
                ", overTime=" + overTime +
                ", threadNum=" + threadNum +
                ", nodeName='" + nodeName + '\'' +
                ", nodeDistance='" + nodeDistance + '\'' +
                ", nodeType=" + nodeType +
                ", httpHeader='" + httpHeader + '\'' +
                ", protocol='" + protocol + '\'' +
                '}';
    }
}
