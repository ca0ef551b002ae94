/*
 * Fetches the P2P strategy through P2PStrategyFetcher with the general strategy from StrategyTest.
 * It checks the server address and timings the strategy names, and the fail code when the P2P port
 * is marked down. fetch is reused by the P2P test to build its configuration.
 */
package com.meltara.ssmp.function.p2pstrategy;

import static org.junit.Assert.assertEquals;

import com.meltara.basis.TestSdk;
import com.meltara.basis.function.strategy.StrategyTest;
import com.meltara.ssmp.Recorder;
import com.meltara.ssmp.function.p2pstrategy.data.P2PStrategyData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import backend.SpeedNode;
import backend.SsmpApi;
import console.AppRunner;

import java.util.List;

/** The P2P strategy from the probe server, as SpeedTestController asks for it. */
@RunWith(AppRunner.class)
public class P2PStrategyFetcherTest {

    /** The strategy for the SDK started by TestSdk, through P2PStrategyFetcher. */
    public static Recorder fetch() throws Exception {
        Recorder recorder = new Recorder();
        // The general strategy is fetched first on every call and passed to the fetcher.
        new P2PStrategyFetcher().getP2PStrategy(RuntimeEnvironment.getApplication(), StrategyTest.fetch().data, recorder);
        // Two events: the start, then either success or failure.
        TestSdk.await(() -> recorder.events.size() == 2);
        return recorder;
    }

    @Before
    public void setUp() throws Exception {
        TestSdk.start();
        SsmpApi.start();
    }

    @After
    public void tearDown() {
        // Brings the P2P port back up after each test, even after a failed assertion.
        Backend.setDown(SsmpApi.P2P_PORT, false);
    }

    @Test
    public void theServerNamesTheSpeedNodeAndTheTiming() throws Exception {
        Recorder recorder = fetch();
        assertEquals(List.of("strategy", "strategy ok"), recorder.events);
        P2PStrategyData data = recorder.p2pStrategy;
        assertEquals("127.0.0.1", data.getSvrIp());
        // The port comes as a string holding the speed node's port.
        assertEquals(String.valueOf(SpeedNode.PORT), data.getSvrPort());
        assertEquals("127.0.0.1", data.getPingUrl());
        assertEquals(3, data.getPingNum());
        assertEquals(3, data.getTestspeedTime());
        assertEquals(1, data.getIgnoreTime());
        assertEquals(1, data.getSingleTime());
        assertEquals(2, data.getTerminalNum());
    }

    @Test
    public void aServerThatIsDownFailsTheFetch() throws Exception {
        Backend.setDown(SsmpApi.P2P_PORT, true);
        Recorder recorder = fetch();
        assertEquals(List.of("strategy", "strategy fail"), recorder.events);
        assertEquals(30502, recorder.code);
    }
}
