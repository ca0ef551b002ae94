package com.meltara.ssmp.function.p2p;

import android.content.Context;

/**
 * P2P测速: the download and then upload test against the P2P strategy's server.
 */
public interface IP2P {

    /**
     * P2PConfig carries the server and timing from the P2P strategy.
     */
    void startP2P(Context context, P2PConfig config, OnP2PListener listener);

    void startP2P(Context context, OnP2PListener listener);

    void stopP2P();

    void release();
}
