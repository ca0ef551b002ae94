/*
 * Chains four asynchronous steps (strategy, terminal, signal, Wi-Fi), each started from the
 * success or fail callback of the step before, and ends with finish(). start() stores context and
 * listener in fields because the chained step methods read them later from inside callbacks. The
 * running flag ties it together: start and stop flip it, and every success or fail callback
 * returns early when it is false, so a stopped run reports nothing further. runTestSync wraps
 * start() with a latch to give a blocking variant.
 */
package com.meltara.sqmp;

import android.content.Context;

import com.meltara.basis.MeltaRa;
import com.meltara.basis.function.strategy.IStrategy;
import com.meltara.basis.function.strategy.OnStrategyListener;
import com.meltara.basis.function.strategy.Strategy;
import com.meltara.basis.function.strategy.data.StrategyData;
import com.meltara.sqmp.function.signal.ISignal;
import com.meltara.sqmp.function.signal.OnSignalListener;
import com.meltara.sqmp.function.signal.SignalFetcher;
import com.meltara.sqmp.function.signal.data.SignalData;
import com.meltara.sqmp.function.terminal.ITerminal;
import com.meltara.sqmp.function.terminal.OnTerminalListener;
import com.meltara.sqmp.function.terminal.TerminalInfoProvider;
import com.meltara.sqmp.function.terminal.data.TerminalData;
import com.meltara.sqmp.function.wifi.IWifi;
import com.meltara.sqmp.function.wifi.OnWifiListener;
import com.meltara.sqmp.function.wifi.WifiFetcher;
import com.meltara.sqmp.function.wifi.data.WifiData;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * SQMP, the quality measurement: a run prepares (the SDK's strategy, for the region and
 * operator), then reads the terminal, the signal and the Wi-Fi one after another and reports
 * each to the listener on the main thread. A step that fails is left out and the run goes on.
 */
public class SQMP {

    /**
     * Each provider is created once per SQMP and reused by every run. stop() cancels all four
     * whichever step is active.
     */
    private final IStrategy strategy = new Strategy();
    private final ITerminal terminal = new TerminalInfoProvider();
    private final ISignal signal = new SignalFetcher();
    private final IWifi wifi = new WifiFetcher();
    private Context context;
    /**
     * Set by start() and read by every later step. A run that was rejected leaves it unchanged.
     */
    private OnSQMPListener listener;
    private boolean running;

    public static SQMP newInstance() {
        return new SQMP();
    }

    /**
     * Starts a run. Before the SDK is initialised it fails with 20001, and while a run is going
     * with 20002, both at once on the calling thread.
     */
    public void start(Context context, final OnSQMPListener listener) {
        // Both rejections return before running, context or listener change, so a run already in
        // progress is left untouched.
        if (MeltaRa.getUserInfo() == null) {
            listener.onSQMPFail(20001, "请先初始化SDK！");
            return;
        }
        if (running) {
            listener.onSQMPFail(20002, "SQMP Already Running");
            return;
        }
        // Set before getStrategy is called, so a stop() during preparation is already able to
        // cancel it.
        running = true;
        this.context = context;
        this.listener = listener;
        listener.onSQMPPrepareStart();
        strategy.getStrategy(context, new OnStrategyListener() {
            @Override
            public void onGetStrategy() {
            }

            @Override
            public void onGetStrategySuccess(StrategyData data) {
                if (!running) return;
                listener.onSQMPPrepareSuccess();
                startTerminal(data);
            }

            // Left empty because stop() reports onSQMPCancel to the listener itself.
            @Override
            public void onGetStrategyCancel() {
            }

            // A failed strategy does not end the run. It skips onSQMPPrepareSuccess and starts the
            // terminal step with null strategy data.
            @Override
            public void onGetStrategyFail(int code, String msg) {
                if (!running) return;
                startTerminal(null);
            }
        });
    }

    private void startTerminal(StrategyData strategyData) {
        // Reported after preparation, whether it succeeded or failed.
        listener.onSQMPStart();
        terminal.getTerminal(context, strategyData, new OnTerminalListener() {
            @Override
            public void onGetTerminal() {
                listener.onSQMPTerminalStart();
            }

            @Override
            public void onGetTerminalSuccess(TerminalData terminalData) {
                if (!running) return;
                listener.onSQMPTerminalSuccess(terminalData);
                startSignal();
            }

            // Failure still moves on to the signal step. The listener sees onSQMPTerminalStart
            // without a matching success.
            @Override
            public void onGetTerminalFail(int code, String msg) {
                if (!running) return;
                startSignal();
            }

            @Override
            public void onGetTerminalCancel() {
            }
        });
    }

    private void startSignal() {
        signal.getSignal(context, new OnSignalListener() {
            @Override
            public void onGetSignal() {
                listener.onSQMPSignalStart();
            }

            @Override
            public void onGetSignalSuccess(SignalData signalData) {
                if (!running) return;
                listener.onSQMPSignalSuccess(signalData);
                startWifi();
            }

            // As with the terminal step, either outcome moves on to Wi-Fi.
            @Override
            public void onGetSignalFail(int code, String msg) {
                if (!running) return;
                startWifi();
            }

            @Override
            public void onGetSignalCancel() {
            }
        });
    }

    private void startWifi() {
        wifi.getWifi(context, new OnWifiListener() {
            @Override
            public void onGetWifi() {
                listener.onSQMPWifiStart();
            }

            @Override
            public void onGetWifiSuccess(WifiData wifiData) {
                if (!running) return;
                listener.onSQMPWifiSuccess(wifiData);
                finish();
            }

            @Override
            public void onGetWifiFail(int code, String msg) {
                // Last step: either outcome ends the run through finish().
                if (!running) return;
                finish();
            }

            @Override
            public void onGetWifiCancel() {
            }
        });
    }

    private void finish() {
        // Cleared before onSQMPFinish, so the listener may start a new run from inside that
        // callback.
        running = false;
        listener.onSQMPFinish();
    }

    /**
     * Stops a run; the listener hears onSQMPCancel and nothing more of it.
     */
    public void stop() {
        // With no run going, stop does nothing and reports no cancel.
        if (!running) return;
        // Cleared first so that any step callback still arriving is dropped by its guard.
        running = false;
        strategy.stopGetStrategy();
        terminal.stopGetTerminal();
        signal.stopGetSignal();
        wifi.stopGetWifi();
        listener.onSQMPCancel();
    }

    /**
     * A run, waited for (up to 60 s) on the calling thread, which must not be the main thread:
     * [TerminalData, SignalData, WifiData], each null when its step failed or the run couldn't
     * start.
     */
    public Object[] runTestSync(Context context) {
        // Slots 0, 1 and 2 are filled by the three success callbacks; a slot whose step failed
        // stays null.
        final Object[] result = new Object[3];
        // Finish, fail and cancel each release the latch. A 20001 or 20002 fail arrives inside
        // start() itself, so the await below returns at once.
        final CountDownLatch done = new CountDownLatch(1);
        start(context, new OnSQMPListener() {
            @Override
            public void onSQMPPrepareStart() {
            }

            @Override
            public void onSQMPPrepareSuccess() {
            }

            @Override
            public void onSQMPStart() {
            }

            @Override
            public void onSQMPTerminalStart() {
            }

            @Override
            public void onSQMPTerminalSuccess(TerminalData terminalData) {
                result[0] = terminalData;
            }

            @Override
            public void onSQMPSignalStart() {
            }

            @Override
            public void onSQMPSignalSuccess(SignalData signalData) {
                result[1] = signalData;
            }

            @Override
            public void onSQMPWifiStart() {
            }

            @Override
            public void onSQMPWifiSuccess(WifiData wifiData) {
                result[2] = wifiData;
            }

            @Override
            public void onSQMPFinish() {
                done.countDown();
            }

            @Override
            public void onSQMPFail(int code, String msg) {
                done.countDown();
            }

            @Override
            public void onSQMPCancel() {
                done.countDown();
            }
        });
        try {
            // The boolean that await returns is ignored. After 60 s the array is returned with
            // whatever slots are filled, and stop() is not called.
            done.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // the results so far
        }
        return result;
    }
}
