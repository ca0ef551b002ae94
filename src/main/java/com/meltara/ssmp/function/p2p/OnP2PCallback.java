package com.meltara.ssmp.function.p2p;

import com.meltara.ssmp.function.p2p.data.P2PData;

/**
 * What a P2P transfer reports to P2PManager, from its own threads. type is 0 for the whole run,
 * 1 for the download and 2 for the upload; speeds are in bits per second.
 */
public interface OnP2PCallback {

    void onStart(int type);

    /**
     * Speeds here are in bits per second while OnP2PListener's are in bytes: 8000000 here is
     * 1000000 there.
     */
    void onProcess(int type, float speed);

    void onSuccess(int type, float average, float max, float min);

    void onFinish(P2PData data);

    void onFail(String msg);

    void onCancel();
}
