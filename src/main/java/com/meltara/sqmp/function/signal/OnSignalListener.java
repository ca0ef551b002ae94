/*
 * SQMP moves on to the Wi-Fi step after either success or fail and ignores onGetSignalCancel.
 */
package com.meltara.sqmp.function.signal;

import com.meltara.sqmp.function.signal.data.SignalData;

/**
 * Signal callbacks, on the main thread.
 */
public interface OnSignalListener {

    void onGetSignal();

    void onGetSignalSuccess(SignalData signalData);

    void onGetSignalFail(int code, String msg);

    void onGetSignalCancel();
}
