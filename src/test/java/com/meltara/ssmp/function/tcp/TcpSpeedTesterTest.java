/*
 * Runs the TCP speed tester against the loopback node server that setUp starts, and checks the
 * TcpData it reports. Each test goes through connect, which starts one run of timed connects and
 * blocks until the recorder ends with either the ok or the fail event, so the assertions only run
 * once the tester is finished. One test covers both node ports succeeding; the other covers a port
 * with no listener and an empty host.
 */
package com.meltara.ssmp.function.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltara.basis.TestSdk;
import com.meltara.ssmp.Recorder;
import com.meltara.ssmp.function.node.data.NodeTcpData;
import com.meltara.ssmp.function.tcp.data.TcpData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import backend.SpeedNode;
import backend.SsmpApi;
import console.AppRunner;

import java.util.List;

/** Timed TCP connects to a node, as ISCSP.startTcpTest starts them. */
@RunWith(AppRunner.class)
public class TcpSpeedTesterTest {
    private final TcpSpeedTester tester = new TcpSpeedTester();

    /**
     * The last NodeTcpData argument, 3, is the connect count that the totals, successes and losses
     * below all rely on.
     */
    private Recorder connect(String host, int port) throws Exception {
        Recorder recorder = new Recorder();
        tester.startTcp(RuntimeEnvironment.getApplication(), new NodeTcpData(host, port, 1000, 3), recorder);
        TestSdk.await(() -> recorder.endedWith("tcp ok", "tcp fail"));
        return recorder;
    }

    @Before
    public void setUp() throws Exception {
        TestSdk.start();
        // SsmpApi.start brings up the node server that the connects reach, before every test.
        SsmpApi.start();
    }

    @Test
    public void bothPortsOfTheNodeConnect() throws Exception {
        // Both the plain and the TLS port must accept all three connects, which gives a success
        // rate of exactly 1.
        for (int port : new int[]{SpeedNode.PORT, SpeedNode.TLS_PORT}) {
            Recorder recorder = connect("127.0.0.1", port);
            assertEquals(List.of("tcp", "tcp ok"), recorder.events);
            TcpData data = recorder.tcp;
            assertEquals(3, data.getTotalNum());
            assertEquals(3, data.getSuccessNum());
            assertEquals(1, data.getSuccessRate(), 0);
            // Only the ordering of min, average and max is checked, because real connect times
            // differ from run to run.
            assertTrue(data.getMinDelayTime() <= data.getAvgDelayTime() && data.getAvgDelayTime() <= data.getMaxDelayTime());
        }
    }

    @Test
    public void aClosedPortLosesEveryConnectAndNoHostFails() throws Exception {
        // Port 18089 has no listener, so all three connects are lost and the rate is 0, yet the
        // run still ends normally.
        TcpData data = connect("127.0.0.1", 18089).tcp;
        assertEquals(3, data.getLostNum());
        assertEquals(0, data.getSuccessRate(), 0);

        // An empty host fails the whole run with code 30403 instead of counting lost connects.
        Recorder recorder = connect("", 18080);
        assertEquals(List.of("tcp", "tcp fail"), recorder.events);
        assertEquals(30403, recorder.code);
    }
}
