/*
 * Groups one node's settings for each kind of test in separate, independently set fields. A caller
 * can then hand each test only its own part, for example getNodeDownload's value into the download
 * test's node list.
 */
package com.meltara.ssmp.function.node.data;

import java.io.Serializable;

/**
 * One speed-test node: its ping, TCP, traceroute, download and upload settings, each null when the
 * server gave none.
 */
public class NodeData implements Serializable {
    /**
     * These fields are not transient, so Java serialization of a node also writes each non-null
     * part, and each part's class must be serializable for that to succeed.
     */
    private NodePingData nodePing;
    private NodeTcpData nodeTcp;
    private NodeTracerouteData nodeTraceroute;
    private NodeDownloadData nodeDownload;
    private NodeUploadData nodeUpload;

    public NodePingData getNodePing() {
        return nodePing;
    }

    public void setNodePing(NodePingData nodePing) {
        this.nodePing = nodePing;
    }

    public void setNodeTcp(NodeTcpData nodeTcp) {
        this.nodeTcp = nodeTcp;
    }

    public void setNodeTraceroute(NodeTracerouteData nodeTraceroute) {
        this.nodeTraceroute = nodeTraceroute;
    }

    public NodeDownloadData getNodeDownload() {
        return nodeDownload;
    }

    public void setNodeDownload(NodeDownloadData nodeDownload) {
        this.nodeDownload = nodeDownload;
    }

    public NodeUploadData getNodeUpload() {
        return nodeUpload;
    }

    public void setNodeUpload(NodeUploadData nodeUpload) {
        this.nodeUpload = nodeUpload;
    }

    /**
     * Only ping, download and upload appear in the text; the TCP and traceroute parts are left
     * out.
     */
    @Override
    public String toString() {
        return "NodeData{ping=" + nodePing + ", download=" + nodeDownload + ", upload=" + nodeUpload + "}";
    }
}
