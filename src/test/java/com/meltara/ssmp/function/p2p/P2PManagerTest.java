/*
 * Runs the P2P test with the server and timing taken from the P2P strategy. It checks that a run
 * reports its download and then its upload, with progress between. It checks that stopP2P during
 * the download ends the run with only a cancel, and that an unanswered server port fails it. Each
 * test starts one run on the shared manager and waits on the recorder until an ending event
 * appears.
 */
package com.meltara.ssmp.function.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltara.basis.TestSdk;
import com.meltara.ssmp.Recorder;
import com.meltara.ssmp.function.download.data.DownloadData;
import com.meltara.ssmp.function.p2pstrategy.P2PStrategyFetcherTest;
import com.meltara.ssmp.function.p2pstrategy.data.P2PStrategyData;
import com.meltara.ssmp.function.upload.data.UploadData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import backend.SsmpApi;
import console.AppRunner;

import java.util.List;

/** The P2P test against the strategy's server: its download, then its upload. */
@RunWith(AppRunner.class)
public class P2PManagerTest {
    private final P2PManager manager = new P2PManager();
    private P2PConfig config;

    /**
     * Returns at once; the callbacks arrive later, so callers wait on the recorder.
     */
    private Recorder start() {
        Recorder recorder = new Recorder();
        manager.startP2P(RuntimeEnvironment.getApplication(), config, recorder);
        return recorder;
    }

    @Before
    public void setUp() throws Exception {
        TestSdk.start();
        SsmpApi.start();
        // as SpeedTestController makes it from the P2P strategy
        P2PStrategyData strategy = P2PStrategyFetcherTest.fetch().p2pStrategy;
        config = new P2PConfig();
        config.setUcLinkType(2);
        config.setSvrIp(strategy.getSvrIp());
        config.setSvrPort(strategy.getSvrPort());
        // Test, ignore and interval times all come from the strategy; with 3 s of testing and 1 s
        // intervals, three samples are expected per direction.
        config.setTestTime(strategy.getTestspeedTime());
        config.setIgnoreTime(strategy.getIgnoreTime());
        config.setIntervalTime(strategy.getSingleTime());
        config.setDevNum(strategy.getTerminalNum());
    }

    @Test
    public void theRunDownloadsThenUploadsAndEnds() throws Exception {
        Recorder recorder = start();
        TestSdk.await(() -> recorder.endedWith("p2p ok", "p2p fail"));
        assertEquals(List.of("p2p", "download", "download progress", "download ok", "upload", "upload progress",
                "upload ok", "p2p ok"), recorder.events);
        DownloadData down = recorder.download;
        // 3 s sampled every second
        assertEquals(3, down.getSpeeds().size());
        assertTrue(down.getMinSpeed() > 0);
        assertTrue(down.getMinSpeed() <= down.getAvgSpeed() && down.getAvgSpeed() <= down.getMaxSpeed());
        UploadData up = recorder.upload;
        assertEquals(3, up.getSpeeds().size());
        assertTrue(up.getMinSpeed() <= up.getAvgSpeed() && up.getAvgSpeed() <= up.getMaxSpeed());
    }

    @Test
    public void stoppingTheRunCancelsIt() throws Exception {
        Recorder recorder = start();
        TestSdk.await(() -> recorder.events.contains("download progress"));
        manager.stopP2P();
        TestSdk.await(() -> recorder.endedWith("p2p cancel"));
        // After the stop no download end and no upload events appear; the run goes straight to the
        // cancel.
        assertEquals(List.of("p2p", "download", "download progress", "p2p cancel"), recorder.events);
    }

    @Test
    public void aServerThatDoesNotAnswerFailsTheRun() throws Exception {
        // Nothing answers on this port, so the run fails; waiting on either ending keeps the test
        // from hanging if it succeeds.
        config.setSvrPort("18089");
        Recorder recorder = start();
        TestSdk.await(() -> recorder.endedWith("p2p ok", "p2p fail"));
        assertTrue(recorder.events.containsAll(List.of("p2p", "download")));
        // The code comes from the latest fail callback.
        assertEquals(30601, recorder.code);
    }
}
