/*
 * Fetches the speed-test node list through NodeManager with the strategy from StrategyTest. It
 * checks the server's list, the cached list served when the node server is marked down, and the
 * failure when no list is available. fetch and nodes are also used by the download and ping tests
 * to get the same nodes. tearDown brings the server back up after each test so a down state does
 * not leak into the next.
 */
package com.meltara.ssmp.function.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltara.basis.MeltaRa;
import com.meltara.basis.TestSdk;
import com.meltara.basis.function.strategy.StrategyTest;
import com.meltara.basis.function.strategy.data.StrategyData;
import com.meltara.ssmp.Recorder;
import com.meltara.ssmp.function.node.data.NodeData;
import com.meltara.ssmp.function.node.data.NodeListData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import backend.SsmpApi;
import console.AppRunner;

import java.util.List;

/** The speed-test nodes from the node server, and the cached list when it fails. */
@RunWith(AppRunner.class)
public class NodeManagerTest {
    private StrategyData strategy;

    /** The node list as SpeedTestController asks for it: with the strategy, through NodeManager. */
    public static Recorder fetch(NodeManager manager, StrategyData strategy) throws Exception {
        Recorder recorder = new Recorder();
        NodeConfig config = new NodeConfig();
        // Local nodes off, so the list comes from the server or the cache.
        config.setUserLocalNodes(false);
        manager.getNode(RuntimeEnvironment.getApplication(), strategy, config, recorder);
        TestSdk.await(() -> recorder.events.size() == 2);
        return recorder;
    }

    /** The node server's list for the SDK started by TestSdk. */
    public static NodeListData nodes() throws Exception {
        // Asks for a fresh strategy and uses a fresh manager on every call.
        return fetch(new NodeManager(), StrategyTest.fetch().data).nodes;
    }

    @Before
    public void setUp() throws Exception {
        TestSdk.start();
        SsmpApi.start();
        strategy = StrategyTest.fetch().data;
    }

    @After
    public void tearDown() {
        // Always brought back up, even when a test fails before its own assertions end.
        Backend.setDown(SsmpApi.PORT, false);
    }

    @Test
    public void theServerListsBothLoopbackNodesWithTheirTactics() throws Exception {
        Recorder recorder = fetch(new NodeManager(), strategy);
        assertEquals(List.of("node", "node ok"), recorder.events);
        NodeListData list = recorder.nodes;
        // The session id starts with the user's UUID and a dash.
        assertTrue(list.getSessionId().startsWith(MeltaRa.getUserInfo().getUuid() + "-"));
        assertEquals("1.0,1.2", list.getOptRate());
        assertEquals(0.1, list.getUpBdRate(), 0);
        assertEquals(2, list.getNodeList().size());
        // The list keeps the server's order: the plain HTTP node first, the TLS node second.
        NodeData plain = list.getNodeList().get(0);
        NodeData tls = list.getNodeList().get(1);
        assertEquals("127.0.0.1", plain.getNodePing().getHost());
        assertEquals(3, plain.getNodePing().getTimes());
        assertEquals(18080, plain.getNodeDownload().getPort());
        assertEquals("http", plain.getNodeDownload().getProtocol());
        assertEquals(2000, plain.getNodeDownload().getDownTime());
        assertEquals(500, plain.getNodeUpload().getIntervalTime());
        assertEquals(18443, tls.getNodeUpload().getPort());
        assertEquals("https", tls.getNodeUpload().getProtocol());
        assertEquals("loopback-tls", tls.getNodeDownload().getNodeName());
    }

    @Test
    public void whenTheServerFailsTheBestScoredCachedListServes() throws Exception {
        NodeManager manager = new NodeManager();
        NodeListData best = fetch(manager, strategy).nodes;
        // Scores are set on the returned lists before caching, so the cache holds one list at 2000
        // and a later one at 1000.
        best.setScore(2000);
        manager.saveCacheNodeListData(best);
        NodeListData worse = fetch(manager, strategy).nodes;
        worse.setScore(1000);
        manager.saveCacheNodeListData(worse);

        // With the server down, the same manager serves the higher-scored list rather than the one
        // saved last.
        Backend.setDown(SsmpApi.PORT, true);
        Recorder recorder = fetch(manager, strategy);
        assertEquals(List.of("node", "node ok"), recorder.events);
        assertEquals(2000, recorder.nodes.getScore(), 0);
        assertEquals(best.getSessionId(), recorder.nodes.getSessionId());
    }

    @Test
    public void withoutServerAndCacheTheFetchFails() throws Exception {
        // A new manager with the server down; this path ends in the node fail callback with this
        // code.
        Backend.setDown(SsmpApi.PORT, true);
        Recorder recorder = fetch(new NodeManager(), strategy);
        assertEquals(List.of("node", "node fail"), recorder.events);
        assertEquals(30101, recorder.code);
    }
}
