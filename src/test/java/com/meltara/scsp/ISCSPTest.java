/*
 * Drives the ISCSP facade against the local servers that setUp starts. It covers the operator
 * lookup, the ping and TCP node tests, and the product, verify, speedup, query, stop and trial
 * calls, each reporting to its own listener. Callbacks arrive asynchronously, so each check first
 * waits with TestSdk.await on recorded events. The operator listener appends "start", the operator
 * type, "cancel" or "fail" to one list, and each Recorder keeps one call's events. The second test
 * shows that each stop cancels its call.
 */
package com.meltara.scsp;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.meltara.basis.MeltaRa;
import com.meltara.basis.TestSdk;
import com.meltara.basis.function.operator.OnOperatorListener;
import com.meltara.basis.function.operator.data.OperatorData;
import com.meltara.ssmp.Recorder;
import com.meltara.ssmp.function.node.data.NodePingData;
import com.meltara.ssmp.function.node.data.NodeTcpData;
import com.meltara.ssop.SSOPTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import backend.SpeedNode;
import backend.SsmpApi;
import backend.SsopApi;
import console.AppRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** The facade's calls besides the speed test, each to its listener, against the local servers. */
@RunWith(AppRunner.class)
public class ISCSPTest {
    /**
     * A fresh facade per test instance; the first test releases it at the end.
     */
    private final ISCSP scsp = ISCSP.newInstance();
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> operator = new ArrayList<>();
    private final OnOperatorListener operatorListener = new OnOperatorListener() {
        @Override
        public void onGetOperator() {
            operator.add("start");
        }

        @Override
        public void onGetOperatorSuccess(OperatorData data) {
            operator.add(data.getOptType());
        }

        @Override
        public void onGetOperatorCancel() {
            operator.add("cancel");
        }

        @Override
        public void onGetOperatorFail(int code, String msg) {
            operator.add("fail");
        }
    };

    @Before
    public void setUp() throws Exception {
        SsmpApi.start();
        SsopApi.start();
        TestSdk.start();
        // The uid here is the one the order set later in the first test is registered for.
        MeltaRa.setUid("facade");
    }

    /** One ssop call through the facade, to its outcome. */
    private SSOPTest.Recorder ssop(Consumer<SSOPTest.Recorder> call) throws Exception {
        SSOPTest.Recorder r = new SSOPTest.Recorder();
        call.accept(r);
        TestSdk.await(() -> r.events.size() == 2);
        return r;
    }

    @Test
    public void eachCallAnswersItsListenerUntilReleased() throws Exception {
        scsp.getOperator(app, operatorListener);
        Recorder ping = new Recorder();
        scsp.startPingTest(app, new NodePingData("127.0.0.1", 1000, 2), ping);
        Recorder tcp = new Recorder();
        scsp.startTcpTest(app, new NodeTcpData("127.0.0.1", SpeedNode.PORT, 1000, 2), tcp);
        // Waits until all three calls have finished, whichever way, so the assertions below see
        // final states.
        TestSdk.await(() -> operator.size() == 2 && ping.endedWith("ping ok", "ping fail") && tcp.endedWith("tcp ok", "tcp fail"));
        // 127.0.0.1 lies in the IP table's China Mobile range
        assertEquals(List.of("start", "M"), operator);
        assertEquals(List.of("ping", "ping ok"), ping.events);
        assertEquals(List.of("tcp", "tcp ok"), tcp.events);
        // Matches the count of 2 given in NodeTcpData.
        assertEquals(2, tcp.tcp.getSuccessNum());

        // Sets the backend's order for this uid before the ssop calls, which depend on it.
        SsopApi.setOrder("sp1", "facade", "p100");
        assertEquals(3, ssop(r -> scsp.getProduct(app, r)).products.size());
        assertEquals(List.of("start", "success"), ssop(r -> scsp.startVerify(app, r)).events);
        assertEquals("speed-on", ssop(r -> scsp.startSpeedup(app, r)).data.getStatus());
        assertEquals(100, ssop(r -> scsp.startQuery(app, r)).data.getM_down());
        assertEquals("speed-off", ssop(r -> scsp.startStopSpeedup(app, r)).data.getStatus());
        assertEquals("no trial was granted", 40304, ssop(r -> scsp.startTrail(app, r)).code);
        // Called last, after every listener has answered.
        scsp.release();
    }

    @Test
    public void theStopsCancelTheirCalls() throws Exception {
        scsp.getOperator(app, operatorListener);
        // Each stop follows its start at once, so the call is still pending when cancelled.
        scsp.stopGetOperator();
        Recorder ping = new Recorder();
        scsp.startPingTest(app, new NodePingData("127.0.0.1", 1000, 5), ping);
        scsp.stopPingTest();
        Recorder tcp = new Recorder();
        scsp.startTcpTest(app, new NodeTcpData("127.0.0.1", SpeedNode.PORT, 1000, 5), tcp);
        scsp.stopTcpTest();
        TestSdk.await(() -> operator.contains("cancel") && ping.endedWith("ping cancel") && tcp.endedWith("tcp cancel"));
        // Nothing reached the operator listener after its cancel.
        assertEquals("cancel", operator.get(operator.size() - 1));
    }
}
