package com.meltara.ssmp.function.tcp;

import android.content.Context;

import com.meltara.ssmp.function.node.data.NodeTcpData;

/**
 * TCP测速: times TCP connects to a node and reports the delays on the main thread.
 */
public interface ITcp {

    void startTcp(Context context, NodeTcpData nodeTcpData, OnTcpListener listener);

    /**
     * Zero fields in config keep the node's connect count and per-connect timeout.
     */
    void startTcp(Context context, NodeTcpData nodeTcpData, TcpConfig config, OnTcpListener listener);

    void stopTcp();

    void release();
}
