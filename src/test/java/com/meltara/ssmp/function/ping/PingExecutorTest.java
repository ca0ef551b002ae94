/*
 * Pings the first listed node's host through one shared PingExecutor, with three pings and a
 * two-second timeout. It checks the delays and loss, a second run on the same executor with
 * another host, a stop followed at once by a new start, and the failure for a missing node.
 */
package com.meltara.ssmp.function.ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meltara.basis.TestSdk;
import com.meltara.ssmp.Recorder;
import com.meltara.ssmp.function.node.NodeManagerTest;
import com.meltara.ssmp.function.node.data.NodePingData;
import com.meltara.ssmp.function.ping.data.PingData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import backend.SsmpApi;
import console.AppRunner;

import java.util.List;

/** Pings of a node's host with the machine's ping, as SpeedTestController starts them. */
@RunWith(AppRunner.class)
public class PingExecutorTest {
    private final PingExecutor executor = new PingExecutor();

    /**
     * Waits until the ping ends either way.
     */
    private Recorder ping(NodePingData node) throws Exception {
        Recorder recorder = new Recorder();
        PingConfig config = new PingConfig();
        config.setPingCount(3);
        config.setPingTimeOut(2);
        executor.startPing(RuntimeEnvironment.getApplication(), node, config, recorder);
        TestSdk.await(() -> recorder.endedWith("ping ok", "ping fail"));
        return recorder;
    }

    @Before
    public void setUp() throws Exception {
        TestSdk.start();
        SsmpApi.start();
    }

    @Test
    public void theNodesHostAndThenAnotherArePinged() throws Exception {
        NodePingData node = NodeManagerTest.nodes().getNodeList().get(0).getNodePing();
        Recorder recorder = ping(node);
        assertEquals(List.of("ping", "ping ok"), recorder.events);
        PingData data = recorder.ping;
        assertEquals(0, data.getLostRate(), 0);
        assertTrue(data.getMinDelayTime() > 0);
        assertTrue(data.getMinDelayTime() <= data.getAvgDelayTime() && data.getAvgDelayTime() <= data.getMaxDelayTime());

        // SpeedTestController's retry: the same executor, another host
        node.setHost("127.0.0.2");
        assertEquals(List.of("ping", "ping ok"), ping(node).events);
    }

    @Test
    public void aPingStartedRightAfterAStopRunsToItsEnd() throws Exception {
        NodePingData node = NodeManagerTest.nodes().getNodeList().get(0).getNodePing();
        Recorder stopped = new Recorder();
        // Default config and no wait, so the stop lands while this first run is still in progress.
        executor.startPing(RuntimeEnvironment.getApplication(), node, new PingConfig(), stopped);
        executor.stopPing();
        // The new run must finish normally; the cancel goes only to the stopped run's recorder.
        Recorder recorder = ping(node);
        assertEquals("ping ok", recorder.events.get(recorder.events.size() - 1));
        assertFalse(recorder.events.contains("ping cancel"));
        assertTrue(stopped.events.contains("ping cancel"));
    }

    @Test
    public void withoutANodeThePingFails() throws Exception {
        // A null node still gives the start event before the fail.
        Recorder recorder = ping(null);
        assertEquals(List.of("ping", "ping fail"), recorder.events);
        assertEquals(30202, recorder.code);
    }
}
