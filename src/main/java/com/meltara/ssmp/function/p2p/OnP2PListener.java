package com.meltara.ssmp.function.p2p;

import com.meltara.ssmp.function.download.OnDownloadListener;
import com.meltara.ssmp.function.p2p.data.P2PData;
import com.meltara.ssmp.function.upload.OnUploadListener;

/**
 * P2P test callbacks, on the main thread: the run's own, and those of its download and upload
 * phases (speeds in bytes per second).
 */
public interface OnP2PListener extends OnDownloadListener, OnUploadListener {

    /**
     * Through its parents, the same listener also gets each phase's download and upload callbacks.
     */
    void onP2PStart();

    void onP2PSuccess(P2PData data);

    void onP2PFail(int code, String msg);

    void onP2PCancel();
}
