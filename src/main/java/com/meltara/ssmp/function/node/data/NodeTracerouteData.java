package com.meltara.ssmp.function.node.data;

/**
 * A node's traceroute settings: host, port, timeout in ms and times.
 */
public class NodeTracerouteData extends NodeTcpData {

    /**
     * Same fields as a TCP test; only the class tells the two apart.
     */
    public NodeTracerouteData(String host, int port, int timeout, int times) {
        super(host, port, timeout, times);
    }
}
