package com.meltara.ssmp.function.ping;

import com.meltara.ssmp.function.ping.data.PingData;

/**
 * Ping callbacks, on the main thread.
 */
public interface OnPingListener {

    void onPingStart();

    /**
     * Delays in data are in milliseconds; the lost rate is a percentage.
     */
    void onPingSuccess(PingData data);

    void onPingFail(int code, String msg);

    void onPingCancel();
}
