/*
 * Runs the SQMP quality measurement end to end on a Robolectric device set up by TestDevice. Every
 * listener callback is recorded as a word, so the order of steps can be compared as a list. Each
 * run test starts the SDK basis with TestSdk.start and puts the device on Wi-Fi or mobile. run()
 * then starts SQMP and polls until finish, after which the test checks the terminal, signal and
 * Wi-Fi data given to the success callbacks. Two tests work differently: one feeds SignalMonitor
 * cell locations directly, and one shows that without a started SDK the run fails.
 */
package com.meltara.sqmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.meltara.basis.TestSdk;
import com.meltara.sqmp.function.signal.SignalMonitor;
import com.meltara.sqmp.function.signal.data.SignalData;
import com.meltara.sqmp.function.terminal.data.TerminalData;
import com.meltara.sqmp.function.wifi.data.WifiData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import console.AppRunner;

import java.util.ArrayList;
import java.util.List;

/** The quality run: the strategy, then terminal, signal and Wi-Fi, each through its listener. */
@RunWith(AppRunner.class)
public class SQMPTest {
    private Application app;

    /**
     * Records each callback as a short word in call order, keeping the data of each success and
     * the code of the failure. A step that gets no success leaves its field null.
     */
    static class Recorder implements OnSQMPListener {
        final List<String> events = new ArrayList<>();
        TerminalData terminal;
        SignalData signal;
        WifiData wifi;
        int code;

        @Override
        public void onSQMPPrepareStart() {
            events.add("prepare");
        }

        @Override
        public void onSQMPPrepareSuccess() {
            events.add("prepared");
        }

        @Override
        public void onSQMPStart() {
            events.add("start");
        }

        @Override
        public void onSQMPTerminalStart() {
            events.add("terminal");
        }

        @Override
        public void onSQMPTerminalSuccess(TerminalData terminalData) {
            terminal = terminalData;
            events.add("terminal ok");
        }

        @Override
        public void onSQMPSignalStart() {
            events.add("signal");
        }

        @Override
        public void onSQMPSignalSuccess(SignalData signalData) {
            signal = signalData;
            events.add("signal ok");
        }

        @Override
        public void onSQMPWifiStart() {
            events.add("wifi");
        }

        @Override
        public void onSQMPWifiSuccess(WifiData wifiData) {
            wifi = wifiData;
            events.add("wifi ok");
        }

        @Override
        public void onSQMPFinish() {
            events.add("finish");
        }

        @Override
        public void onSQMPFail(int code, String msg) {
            this.code = code;
            events.add("fail");
        }

        @Override
        public void onSQMPCancel() {
            events.add("cancel");
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every test starts from an LTE device. Tests then add Wi-Fi or mobile data, or change the
        // network type.
        TestDevice.lte(app);
    }

    private Recorder run() throws Exception {
        Recorder recorder = new Recorder();
        SQMP.newInstance().start(app, recorder);
        // Polls until finish is recorded. On each poll TestDevice.signal is applied again before
        // the check.
        TestSdk.await(() -> {
            TestDevice.signal(app);
            return recorder.events.contains("finish");
        });
        return recorder;
    }

    @Test
    public void onWifiTheRunReportsTerminalSignalAndWifi() throws Exception {
        TestSdk.start();
        TestDevice.wifi(app);
        Recorder recorder = run();
        // Every step reports its start and then its success, with prepare first and finish last.
        assertEquals(List.of("prepare", "prepared", "start", "terminal", "terminal ok", "signal", "signal ok",
                "wifi", "wifi ok", "finish"), recorder.events);
        assertEquals(Build.MODEL, recorder.terminal.getPhoneModel());
        assertEquals(1, recorder.terminal.getNetType());
        // the strategy's place and carrier for 127.0.0.1
        assertEquals("北京市", recorder.terminal.getProvince());
        assertEquals("中国移动", recorder.terminal.getOperator());
        SignalData signal = recorder.signal;
        // Generation 4 follows from the LTE device set up in setUp.
        assertEquals(4, signal.getGeneration());
        assertEquals(0, signal.getMnc());
        assertEquals(-95, signal.getRsrp());
        assertEquals(-10, signal.getRsrq());
        assertEquals(4660, signal.getTac());
        assertEquals(21, signal.getPci());
        assertEquals(1715004, signal.getCid());
        // The node id is the cell id without its low 8 bits, as an LTE cell identity splits:
        // 1715004 = 6699 × 256 + 60.
        assertEquals(6699, signal.getNodeBid());
        WifiData wifi = recorder.wifi;
        assertEquals("Home", wifi.getSsid());
        assertEquals(-50, wifi.getRssi());
        assertEquals(300, wifi.getLinkSpeed());
        assertEquals(36, wifi.getChannel());
        assertEquals(1, wifi.getChannelDis());
    }

    @Test
    public void onTheMobileNetworkTheWifiStepFailsAndTheRunStillFinishes() throws Exception {
        TestSdk.start();
        TestDevice.mobile(app);
        Recorder recorder = run();
        // The Wi-Fi step starts but reports neither success nor fail. finish still follows, and
        // the recorder's wifi stays null.
        assertEquals(List.of("prepare", "prepared", "start", "terminal", "terminal ok", "signal", "signal ok",
                "wifi", "finish"), recorder.events);
        assertEquals(3, recorder.terminal.getNetType());
        assertEquals("M", recorder.terminal.getOperator());
        assertNull(recorder.wifi);
    }

    @Test
    public void onA5gNetworkTheLteAnchorsReadingIsKept() throws Exception {
        TestSdk.start();
        TestDevice.wifi(app);
        // Reports the data network as NR. The generation then reads 5, while RSRP and RSRQ keep
        // the LTE values.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setDataNetworkType(TelephonyManager.NETWORK_TYPE_NR);
        SignalData signal = run().signal;
        assertEquals(5, signal.getGeneration());
        assertEquals(-95, signal.getRsrp());
        assertEquals(-10, signal.getRsrq());
    }

    @Test
    public void aServingCellChangeIsToldWithTheOldAndTheNewCell() {
        SignalMonitor monitor = new SignalMonitor(app);
        List<String> changes = new ArrayList<>();
        monitor.setCellLocationListener((oldLac, oldCid, newLac, newCid) ->
                changes.add(oldLac + "/" + oldCid + " > " + newLac + "/" + newCid));
        GsmCellLocation first = new GsmCellLocation();
        first.setLacAndCid(4097, 60);
        GsmCellLocation next = new GsmCellLocation();
        next.setLacAndCid(4097, 61);
        // The first location has no earlier cell to compare with, and the repeat is the same cell,
        // so neither call reports. Only the change from cid 60 to 61 reaches the listener, with
        // lac 4097 on both sides.
        monitor.onCellLocationChanged(first);
        monitor.onCellLocationChanged(first);
        monitor.onCellLocationChanged(next);
        assertEquals(List.of("4097/60 > 4097/61"), changes);
    }

    @Test
    public void beforeTheSdkStartsTheRunFails() throws Exception {
        TestSdk.reset();
        Recorder recorder = new Recorder();
        // The run fails inside start itself, before any prepare step, because events are read
        // without waiting.
        SQMP.newInstance().start(app, recorder);
        assertEquals(List.of("fail"), recorder.events);
        assertEquals(20001, recorder.code);
    }
}
