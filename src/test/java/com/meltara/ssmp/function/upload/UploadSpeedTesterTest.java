/*
 * Runs the upload speed tester against the upload side of the nodes that NodeManagerTest supplies,
 * served by the loopback backend. setUp collects each node's upload data into nodes. upload builds
 * an UploadConfig with the given thread count, starts the tester and waits until the recorder ends
 * with ok or fail. The tests then check the sampled speeds, the records for each upload and the
 * requests the backend logged.
 */
package com.meltara.ssmp.function.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltara.basis.TestSdk;
import com.meltara.ssmp.Recorder;
import com.meltara.ssmp.function.node.NodeManagerTest;
import com.meltara.ssmp.function.node.data.NodeData;
import com.meltara.ssmp.function.node.data.NodeUploadData;
import com.meltara.ssmp.function.upload.data.UploadData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import backend.SsmpApi;
import console.AppRunner;

import java.util.ArrayList;
import java.util.List;

/** The upload test against the node server's nodes, as SpeedTestController starts it. */
@RunWith(AppRunner.class)
public class UploadSpeedTesterTest {
    /**
     * Rebuilt in every setUp, so one test clearing it does not affect the others.
     */
    private List<NodeUploadData> nodes;

    private Recorder upload(int threadNum) throws Exception {
        Recorder recorder = new Recorder();
        UploadConfig config = new UploadConfig();
        config.setThreadNum(threadNum);
        new UploadSpeedTester().startUpload(RuntimeEnvironment.getApplication(), nodes, config, recorder);
        TestSdk.await(() -> recorder.endedWith("upload ok", "upload fail"));
        return recorder;
    }

    @Before
    public void setUp() throws Exception {
        TestSdk.start();
        SsmpApi.start();
        nodes = new ArrayList<>();
        for (NodeData node : NodeManagerTest.nodes().getNodeList()) {
            // Only the upload part of each node reaches the tester.
            nodes.add(node.getNodeUpload());
        }
    }

    @Test
    public void bothNodesTakeTheUploadAndTheSpeedIsSampled() throws Exception {
        // Backend.LOG is shared by every test and only grows, so its size before the run marks
        // where this run's requests begin.
        int served = Backend.LOG.size();
        Recorder recorder = upload(1);
        assertEquals(List.of("upload", "upload progress", "upload ok"), recorder.events);
        UploadData data = recorder.upload;
        assertEquals(4, data.getSpeeds().size());
        // Each of the 4 speed samples must also have been reported as progress, in the same order.
        assertEquals(data.getSpeeds(), recorder.progress);
        assertTrue(data.getMinSpeed() > 0);
        assertTrue(data.getMinSpeed() <= data.getAvgSpeed() && data.getAvgSpeed() <= data.getMaxSpeed());
        // With one thread per node, the two nodes give two records, and the second one is the TLS
        // node on port 18443.
        assertEquals(2, recorder.records.size());
        assertEquals("127.0.0.1:18443", recorder.records.get(1)[0]);
        // The slice is copied so that the checks work on a fixed list while server threads may
        // still append to LOG.
        List<String> requests = new ArrayList<>(Backend.LOG.subList(served, Backend.LOG.size()));
        assertTrue(requests.contains("POST 127.0.0.1:18080/upload"));
        assertTrue(requests.contains("POST 127.0.0.1:18443/upload"));
    }

    @Test
    public void aConfigWithoutAThreadCountKeepsTheNodesThreads() throws Exception {
        // as SpeedTestController passes it when its own config sets no count
        Recorder recorder = upload(0);
        // Only the last event is checked here, because with more threads the number of progress
        // events is not fixed.
        assertEquals("upload ok", recorder.events.get(recorder.events.size() - 1));
        // the node server's 2 threads on each of the 2 nodes
        assertEquals(4, recorder.records.size());
    }

    @Test
    public void withoutNodesTheTestFails() throws Exception {
        // With an empty node list the tester fails with 30802 before any progress event.
        nodes.clear();
        Recorder recorder = upload(1);
        assertEquals(List.of("upload", "upload fail"), recorder.events);
        assertEquals(30802, recorder.code);
    }
}
