package com.meltara.ssmp.function.node.data;

import com.meltara.ssmp.tactics.SSMPPingTactics;

/**
 * A node's ping settings: the same as the legacy SSMP ping tactics (host, port, timeout in ms,
 * times).
 */
public class NodePingData extends SSMPPingTactics {

    public NodePingData() {
    }

    /**
     * Leaves the port unset; the TCP and traceroute subclasses set it.
     */
    public NodePingData(String host, int timeout, int times) {
        setHost(host);
        setTimeout(timeout);
        setTimes(times);
    }
}
