package com.meltara.sqmp;

import com.meltara.sqmp.function.signal.data.SignalData;
import com.meltara.sqmp.function.terminal.data.TerminalData;
import com.meltara.sqmp.function.wifi.data.WifiData;

/**
 * SQMP quality run callbacks, on the main thread: the preparation (the SDK's strategy), then each
 * step's start and result, then finish. A step that fails leaves its result out; fail ends a run
 * that can't start.
 */
public interface OnSQMPListener {

    void onSQMPPrepareStart();

    void onSQMPPrepareSuccess();

    void onSQMPStart();

    void onSQMPTerminalStart();

    void onSQMPTerminalSuccess(TerminalData terminalData);

    void onSQMPSignalStart();

    void onSQMPSignalSuccess(SignalData signalData);

    void onSQMPWifiStart();

    void onSQMPWifiSuccess(WifiData wifiData);

    void onSQMPFinish();

    /**
     * For 20001 (SDK not initialised) and 20002 (already running) this arrives at once on the
     * thread that called start, and nothing follows it.
     */
    void onSQMPFail(int code, String msg);

    /**
     * Once this arrives, the run sends no result, finish or fail.
     */
    void onSQMPCancel();
}
