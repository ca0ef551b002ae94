/*
 * Before each test, starts the broker, the node and report back-ends, and TestSdk. Each test then
 * drives a speed test through ISCSP, with a Stages listener that records every callback. run waits
 * for a finish, fail or cancel event, then checks the full stage order and that the final speeds
 * equal the download and upload averages. report finds the plain 402 report whose download average
 * matches. The tests vary the back-end: a P2P strategy, a P2P or node port taken down, a stop
 * during download or before upload, and an unstarted SDK. tearDown restores each switch.
 */
package com.meltara.scsp.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.meltara.basis.TestSdk;
import com.meltara.scsp.ISCSP;
import com.meltara.scsp.TestScsp;
import com.meltara.scsp.speedtest.data.PrepareData;
import com.meltara.scsp.speedtest.data.SpeedData;
import com.meltara.ssmp.function.download.data.DownloadData;
import com.meltara.ssmp.function.ping.data.PingData;
import com.meltara.ssmp.function.upload.data.UploadData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import backend.BasisApi;
import backend.KafkaBroker;
import backend.SsmpApi;
import backend.SsopApi;
import console.AppRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The whole speed test through the facade, as SpeedTestPlugin starts it, against the local node,
 * back-end and broker.
 */
@RunWith(AppRunner.class)
public class SpeedTestControllerTest {
    /**
     * The callbacks of a whole successful run, with each run of progress callbacks counted once;
     * run compares the recorded events against this list exactly, order included.
     */
    private static final List<String> STAGES = List.of("start", "prepare", "prepare ok", "ping", "ping ok", "download",
            "download progress", "download ok", "upload", "upload progress", "upload ok", "finish");

    /** The stages in order (a run of progress callbacks as one), with their results. */
    static class Stages implements OnSpeedTestListener {
        /**
         * Appended to by the callbacks and polled by the test's awaits through ended.
         */
        final List<String> events = new ArrayList<>();
        PrepareData prepare;
        PingData ping;
        DownloadData download;
        UploadData upload;
        SpeedData speed;
        /**
         * The fail code; it stays 0 unless onSpeedTestFail has run.
         */
        int code;

        private void event(String name) {
            // A name is skipped only when it repeats the last entry and is a progress event, so
            // three download progress calls in a row record one entry, while a repeated start
            // would still be added.
            if (events.isEmpty() || !events.get(events.size() - 1).equals(name) || !name.endsWith("progress")) {
                events.add(name);
            }
        }

        boolean ended() {
            // True once the last event is one of the three end events; an empty list does not
            // count as ended.
            return !events.isEmpty() && List.of("finish", "fail", "cancel").contains(events.get(events.size() - 1));
        }

        @Override
        public void onSpeedTestStart() {
            event("start");
        }

        @Override
        public void onSpeedTestPrepareStart() {
            event("prepare");
        }

        @Override
        public void onSpeedTestPrepareSuccess(PrepareData prepareData) {
            prepare = prepareData;
            event("prepare ok");
        }

        @Override
        public void onSpeedTestPingStart() {
            event("ping");
        }

        @Override
        public void onSpeedTestPingSuccess(PingData pingData) {
            ping = pingData;
            event("ping ok");
        }

        @Override
        public void onSpeedTestDownloadStart() {
            event("download");
        }

        @Override
        public void onSpeedTestDownloadProcess(long downloadProcess) {
            event("download progress");
        }

        @Override
        public void onSpeedTestDownloadSuccess(DownloadData downloadData) {
            download = downloadData;
            event("download ok");
        }

        @Override
        public void onSpeedTestUploadStart() {
            event("upload");
        }

        @Override
        public void onSpeedTestUploadProcess(long uploadProcess) {
            event("upload progress");
        }

        @Override
        public void onSpeedTestUploadSuccess(UploadData uploadData) {
            upload = uploadData;
            event("upload ok");
        }

        @Override
        public void onSpeedTestFinish(SpeedData speedData) {
            speed = speedData;
            event("finish");
        }

        @Override
        public void onSpeedTestFail(int code, String msg) {
            this.code = code;
            event("fail");
        }

        @Override
        public void onSpeedTestCancel() {
            event("cancel");
        }
    }

    /**
     * One facade per test instance, released in tearDown.
     */
    private final ISCSP scsp = ISCSP.newInstance();
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Starts with null as the second argument and returns the listener, so the caller can await
     * its events.
     */
    private Stages start() {
        Stages stages = new Stages();
        scsp.startSpeedTest(app, null, stages);
        return stages;
    }

    /** A whole test: its stages agree with its result, which has both speeds. */
    private Stages run() throws Exception {
        Stages stages = start();
        // The state is already 1 when startSpeedTest returns, before any await.
        assertEquals(1, scsp.getSpeedState());
        TestSdk.await(stages::ended);
        assertEquals(STAGES, stages.events);
        // The state is back to 0 once the listener has seen finish.
        assertEquals(0, scsp.getSpeedState());
        SpeedData speed = stages.speed;
        assertTrue(speed.getDownloadSpeed() > 0 && speed.getUploadSpeed() > 0);
        assertEquals(stages.download.getAvgSpeed(), speed.getDownloadSpeed());
        assertEquals(stages.upload.getAvgSpeed(), speed.getUploadSpeed());
        return stages;
    }

    /** The data of the 402 report with the test's download average, read back from the broker. */
    private JSONObject report(Stages stages) throws Exception {
        // The download average singles out this test's report among the earlier reports left on
        // the topic.
        long avg = stages.download.getAvgSpeed();
        // Passing false makes these reports be read as plain JSON, not decrypted.
        return TestScsp.reports("netprobe-report", 1, false, r -> {
            // Only dataType 402 reports that have an ssmpData object are looked at; any other
            // report counts as no match.
            JSONObject data = r.optInt("dataType") == 402 ? r.optJSONObject("data").optJSONObject("ssmpData") : null;
            return data != null && data.has("ssmpDownData") && data.optJSONObject("ssmpDownData").optLong("avgSpeed") == avg;
        }).get(0).getJSONObject("data");
    }

    @Before
    public void setUp() throws Exception {
        KafkaBroker.start();
        SsmpApi.start();
        SsopApi.start();
        TestSdk.start();
    }

    @After
    public void tearDown() {
        // Releases the facade and puts back the strategy type and both ports that a test may have
        // switched.
        scsp.release();
        BasisApi.setSpeedType(null);
        Backend.setDown(BasisApi.PORT, false);
        Backend.setDown(SsmpApi.P2P_PORT, false);
    }

    @Test
    public void theNodesAreMeasuredAndReported() throws Exception {
        Stages stages = run();
        // 2000 ms sampled every 500 ms
        assertEquals(4, stages.prepare.getDownloadNumbers());
        assertEquals("loopback", stages.speed.getTestServer());
        assertEquals(2, stages.speed.getDownloadTime());
        JSONObject ssmp = report(stages).getJSONObject("ssmpData");
        assertEquals(0, ssmp.getInt("errorCode"));
        assertEquals(1, ssmp.getInt("testMode"));
        assertEquals("127.0.0.1:18080-4,127.0.0.1:18443-4", ssmp.getString("ssmpUrl"));
        assertEquals(stages.upload.getAvgSpeed(), ssmp.getJSONObject("ssmpUpData").getLong("avgSpeed"));
        JSONObject sqmp = report(stages).getJSONObject("sqmpData");
        assertTrue(sqmp.getString("client").startsWith("127.0.0.1:"));
        // the position setting of the location stand-in
        JSONObject terminal = sqmp.getJSONObject("terminalData");
        assertEquals(116.39747, terminal.getDouble("longitude"), 1e-6);
        assertEquals("北京市北京市东城区", terminal.getString("region"));
    }

    @Test
    public void aP2PStrategyTestsAgainstItsServer() throws Exception {
        // Switches the back-end's strategy type to 2 for this test only; tearDown sets it back to
        // null.
        BasisApi.setSpeedType(2);
        Stages stages = run();
        // 3 s sampled every second
        assertEquals(3, stages.prepare.getDownloadNumbers());
        assertEquals("127.0.0.1", stages.speed.getTestServer());
        assertEquals(3, stages.speed.getDownloadTime());
        assertEquals(2, report(stages).getJSONObject("ssmpData").getInt("testMode"));
    }

    @Test
    public void withoutAP2PStrategyThereIsNoHostToPingAndNoServer() throws Exception {
        BasisApi.setSpeedType(2);
        // With the P2P port down, no P2P server answers.
        Backend.setDown(SsmpApi.P2P_PORT, true);
        Stages stages = start();
        TestSdk.await(stages::ended);
        // The ping stage still starts and reports success, but it delivers null data.
        assertTrue(stages.events.containsAll(List.of("ping", "ping ok")));
        assertNull(stages.ping);
        assertEquals("fail", stages.events.get(stages.events.size() - 1));
        // The failure here carries 30601, which differs from the 30101 seen when the node server
        // is down.
        assertEquals(30601, stages.code);
    }

    @Test
    public void aStopCancelsTheRunningTestAndASecondStartIsRefused() throws Exception {
        Stages stages = start();
        TestSdk.await(() -> stages.events.contains("download progress"));
        // A second start while the first test is downloading is refused before start returns: its
        // only event is fail, with code 60001.
        Stages second = start();
        assertEquals(List.of("fail"), second.events);
        assertEquals(60001, second.code);
        // stopSpeedTest sets the state to 0 at once, before the cancel callback has been awaited.
        scsp.stopSpeedTest();
        assertEquals(0, scsp.getSpeedState());
        TestSdk.await(stages::ended);
        Thread.sleep(1500); // long enough for a download result already on its way
        // Runs anything posted to the main looper in the meantime, so a late download ok would
        // show up in the events.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("start", "prepare", "prepare ok", "ping", "ping ok", "download", "download progress", "cancel"),
                stages.events);
    }

    @Test
    public void aStopInThePauseBeforeTheUploadStartsNoUpload() throws Exception {
        Stages stages = start();
        TestSdk.await(() -> stages.events.contains("download ok"));
        // The log size when download ok arrived; nothing logged after this point may be an upload
        // request.
        int served = Backend.LOG.size();
        scsp.stopSpeedTest();
        TestSdk.await(stages::ended);
        Thread.sleep(1500); // past the second's pause before the upload
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancel", stages.events.get(stages.events.size() - 1));
        List<String> later;
        // The log is locked while its tail is copied, because the back-end may still be appending
        // to it.
        synchronized (Backend.LOG) {
            later = new ArrayList<>(Backend.LOG.subList(served, Backend.LOG.size()));
        }
        // No POST to a loopback node after the stop shows that the upload never began.
        assertTrue(later.toString(), later.stream().noneMatch(line -> line.startsWith("POST 127.0.0.1:")));
    }

    @Test
    public void withoutTheNodeServerTheTestFails() throws Exception {
        // the strategy's server too, which the test goes on without
        Backend.setDown(BasisApi.PORT, true);
        // With the node server down, the test fails during prepare and no later stage starts.
        Stages stages = start();
        TestSdk.await(stages::ended);
        assertEquals(List.of("start", "prepare", "fail"), stages.events);
        assertEquals(30101, stages.code);
    }

    @Test
    public void withoutTheSdkStartNothingStarts() throws Exception {
        // TestSdk.reset undoes the SDK start made in setUp, so the facade has nothing to start on.
        TestSdk.reset();
        int served = Backend.LOG.size();
        Stages stages = start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, scsp.getSpeedState());
        assertTrue(stages.events.isEmpty());
        // No request reached the back-end either.
        assertEquals(served, Backend.LOG.size());
    }
}
