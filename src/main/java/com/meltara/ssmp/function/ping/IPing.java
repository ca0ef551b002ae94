package com.meltara.ssmp.function.ping;

import android.content.Context;

import com.meltara.ssmp.function.node.data.NodePingData;

/**
 * Ping测速: pings a node's host with the system ping and reports the delays on the main thread.
 */
public interface IPing {

    void startPing(Context context, NodePingData nodePingData, OnPingListener listener);

    /**
     * Zero fields in config keep the node's ping count and timeout, and the 32-byte size.
     */
    void startPing(Context context, NodePingData nodePingData, PingConfig config, OnPingListener listener);

    void stopPing();

    void release();
}
