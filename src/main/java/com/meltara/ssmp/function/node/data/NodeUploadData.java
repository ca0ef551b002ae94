/*
 * Serializable holder for one node's upload test parameters. It is the upload counterpart of
 * NodeDownloadData, with upTime in place of downTime and without node name or distance. It holds
 * only getters, setters and toString. runTransfer sets nodeIP, port, upTime, ignoreTime and
 * intervalTime, leaving the rest at 0 or null.
 */
package com.meltara.ssmp.function.node.data;

import java.io.Serializable;

/**
 * 节点上传数据
 */
public class NodeUploadData implements Serializable {

    private String nodeIP;
    /**
     * runTransfer copies this from the download node's already parsed port rather than parsing the
     * config again, so both phases use the same server port.
     */
    private int port;
    private int tcpPort;
    private int updPort;
    private String filePath;
    /**
     * Receives the config's testTime times 1000, the same value the download phase gets as
     * downTime; e.g. 10 becomes 10000.
     */
    private int upTime;
    private int ignoreTime;
    private int intervalTime;
    private int overTime;
    private int threadNum;
    // 节点类型
    private int nodeType;
    private String httpHeader;
    // 上传的协议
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
        // String fields are quoted and null prints as null. Every field appears in declaration
        // order, so a new field needs adding here too.
        return "NodeUploadData{" +
                "nodeIP='" + nodeIP + '\'' +
                ", port=" + port +
                ", tcpPort=" + tcpPort +
                ", updPort=" + updPort +
                ", filePath='" + filePath + '\'' +
                ", upTime=" + upTime +
                ", ignoreTime=" + ignoreTime +
                ", intervalTime=" + intervalTime +
                ", overTime=" + overTime +
                ", threadNum=" + threadNum +
                ", nodeType=" + nodeType +
                ", httpHeader='" + httpHeader + '\'' +
                ", protocol='" + protocol + '\'' +
                '}';
    }
}
