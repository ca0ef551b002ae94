package com.meltara.ssmp.function.tcp;

import com.meltara.ssmp.function.tcp.data.TcpData;

/**
 * TCP connect test callbacks, on the main thread.
 */
public interface OnTcpListener {

    void onTcpStart();

    /**
     * data carries connect delays in ms and how many attempts connected.
     */
    void onTcpSuccess(TcpData data);

    void onTcpFail(int code, String msg);

    void onTcpCancel();
}
