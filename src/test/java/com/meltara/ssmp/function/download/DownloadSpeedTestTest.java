/*
 * Runs the download test with one thread against the download part of each node the node server
 * lists. It checks the event order, the sampled speeds and the per-node records. A second test
 * removes the second node and points the first at a port with nothing on it, and checks that the
 * run fails.
 */
package com.meltara.ssmp.function.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltara.basis.TestSdk;
import com.meltara.ssmp.Recorder;
import com.meltara.ssmp.function.download.data.DownloadData;
import com.meltara.ssmp.function.node.NodeManagerTest;
import com.meltara.ssmp.function.node.data.NodeData;
import com.meltara.ssmp.function.node.data.NodeDownloadData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import backend.SsmpApi;
import console.AppRunner;

import java.util.ArrayList;
import java.util.List;

/** The download test against the node server's nodes, as SpeedTestController starts it. */
@RunWith(AppRunner.class)
public class DownloadSpeedTestTest {
    private List<NodeDownloadData> nodes;

    /**
     * Waits until the run ends either way, so a test can assert on both outcomes.
     */
    private Recorder download() throws Exception {
        Recorder recorder = new Recorder();
        DownloadConfig config = new DownloadConfig();
        config.setThreadNum(1);
        new DownloadSpeedTest().startDownload(RuntimeEnvironment.getApplication(), nodes, config, recorder);
        TestSdk.await(() -> recorder.endedWith("download ok", "download fail"));
        return recorder;
    }

    @Before
    public void setUp() throws Exception {
        TestSdk.start();
        SsmpApi.start();
        nodes = new ArrayList<>();
        // Takes the download settings of every listed node in list order, the order the records
        // are checked against.
        for (NodeData node : NodeManagerTest.nodes().getNodeList()) {
            nodes.add(node.getNodeDownload());
        }
    }

    @Test
    public void bothNodesStreamAndTheSpeedIsSampled() throws Exception {
        // Log size before the run, so only requests made by this run are inspected below.
        int served = Backend.LOG.size();
        Recorder recorder = download();
        assertEquals(List.of("download", "download progress", "download ok"), recorder.events);
        DownloadData data = recorder.download;
        // 2000 ms sampled every 500 ms
        assertEquals(4, data.getSpeeds().size());
        // The progress callbacks carry exactly the stored samples, in the same order.
        assertEquals(data.getSpeeds(), recorder.progress);
        assertTrue(data.getMinSpeed() > 0);
        assertTrue(data.getMinSpeed() <= data.getAvgSpeed() && data.getAvgSpeed() <= data.getMaxSpeed());
        assertEquals(2, recorder.records.size());
        // One record per node, in node order; the first field is host and port.
        assertEquals("127.0.0.1:18080", recorder.records.get(0)[0]);
        assertEquals("127.0.0.1:18443", recorder.records.get(1)[0]);
        assertTrue((long) recorder.records.get(1)[3] > 0);
        List<String> requests = new ArrayList<>(Backend.LOG.subList(served, Backend.LOG.size()));
        assertTrue(requests.stream().anyMatch(line -> line.startsWith("GET 127.0.0.1:18080/download/")));
        assertTrue(requests.stream().anyMatch(line -> line.startsWith("GET 127.0.0.1:18443/download/")));
    }

    @Test
    public void aNodeThatDoesNotAnswerFailsTheTest() throws Exception {
        // Leaves only the first node, so a single record is expected.
        nodes.subList(1, 2).clear();
        nodes.get(0).setPort(18089);
        Recorder recorder = download();
        // the samples taken while the thread still retried
        assertTrue(recorder.progress.stream().allMatch(speed -> speed == 0));
        assertEquals("download", recorder.events.get(0));
        assertTrue(recorder.endedWith("download fail"));
        assertEquals(30701, recorder.code);
        assertEquals(1, recorder.records.size());
    }
}
