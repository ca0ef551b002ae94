package com.meltara.ssmp.function.node.data;

/**
 * A node's TCP connect test settings: host, port, timeout in ms and times.
 */
public class NodeTcpData extends NodePingData {

    /**
     * Sets the port, the one field NodePingData's constructor skips.
     */
    public NodeTcpData(String host, int port, int timeout, int times) {
        super(host, timeout, times);
        setPort(port);
    }
}
