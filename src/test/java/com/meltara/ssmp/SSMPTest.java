/*
 * Drives SSMP.getInstance against the loopback back end. setUp starts Kafka, the SSMP API and
 * SCSP, waits for SCSP's Kafka parameters, and sets the tactics URL; tearDown releases the
 * instance. Each test starts a run with an Events listener and pumps the main looper in step with
 * real time until the listener ends with a chosen callback. The tests then compare the callback
 * sequence, the result objects, the request log, and the Kafka report found by this test's mark.
 */
package com.meltara.ssmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.meltara.basis.TestSdk;
import com.meltara.scsp.SCSP;
import com.meltara.scsp.TestScsp;
import com.meltara.ssmp.config.SSMPConfig;
import com.meltara.ssmp.data.SSMPBaseData;
import com.meltara.ssmp.data.SSMPData;
import com.meltara.ssmp.data.SSMPNodeData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import backend.Backend;
import backend.KafkaBroker;
import backend.SsmpApi;
import console.AppRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The legacy SSMP facade: the tactics from the local node list (through setUrl), ping, download
 * and upload against the local TLS speed node, the result reported to Kafka.
 */
@RunWith(AppRunner.class)
public class SSMPTest {
    private static final String TOPIC = "netprobe-scsp";
    private static final String TACTICS = "https://speedtest.example:8443/gnsts-sdk-interface/appSDKAction/speedRequest.action";
    /**
     * Unique to each test instance. It is passed to start and matched against a report's
     * unionCode, so report() finds this run's report and not an earlier one.
     */
    private final String mark = "ssmp" + System.nanoTime();
    private SSMP ssmp;

    /** Each callback as "start|progress|ok <type>" (a run of progress as one), and the results. */
    static class Events implements OnSSMPListener {
        final List<String> events = new ArrayList<>();
        final List<SSMPBaseData> results = new ArrayList<>();
        int code;

        private void event(String name) {
            // Adds the name unless it repeats the last entry and is a progress event. For example,
            // "progress 1" three times is recorded once, while two "start 1" in a row are recorded
            // twice.
            if (events.isEmpty() || !events.get(events.size() - 1).equals(name) || !name.startsWith("progress")) {
                events.add(name);
            }
        }

        @Override
        public void onStart(int type) {
            event("start " + type);
        }

        @Override
        public void onProgress(int type, long progress) {
            event("progress " + type);
        }

        @Override
        public void onSuccess(int type, SSMPBaseData data) {
            results.add(data);
            event("ok " + type);
        }

        @Override
        public void onFailure(int code, String msg) {
            this.code = code;
            event("fail");
        }

        @Override
        public void onStop() {
            event("stop");
        }

        /**
         * True only when name is the latest callback, so a wait on it does not end if further
         * callbacks followed.
         */
        boolean ended(String name) {
            return !events.isEmpty() && events.get(events.size() - 1).equals(name);
        }
    }

    @Before
    public void setUp() throws Exception {
        KafkaBroker.start();
        KafkaBroker.read(TOPIC, 1, 1000);
        SsmpApi.start();
        TestScsp.start("MOBILE", "sp-ssmp", false);
        // Reporting needs SCSP's Kafka parameters, which arrive after TestScsp.start returns. So
        // setUp polls for them before fetching the instance.
        TestSdk.await(() -> SCSP.getConfigData().getKafkaParam() != null);
        ssmp = SSMP.getInstance();
        ssmp.setUrl(TACTICS);
    }

    @After
    public void tearDown() {
        ssmp.release();
    }

    /**
     * Runs the main looper until done holds, its clock kept with real time as on a device (the
     * legacy runners time their samples with SystemClock).
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Each pass sleeps 20 ms, then idles the looper by exactly the real time since the last
        // pass, so SystemClock advances as the wall clock did. The loop fails after 30 s of real
        // time.
        long clock = System.nanoTime();
        long end = clock + 30_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(20);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
            clock = now;
        }
    }

    private JSONObject report() throws Exception {
        return TestScsp.reports(TOPIC, 1, r -> mark.equals(r.optString("unionCode"))).get(0).getJSONObject("data");
    }

    @Test
    public void aRunMeasuresPingDownloadAndUploadAndReportsThem() throws Exception {
        // Takes the LOG size before the run, so the later sublist holds only this run's requests.
        int served = Backend.LOG.size();
        Events listener = new Events();
        ssmp.start(null, mark, listener);
        await(() -> listener.ended("ok 0") || listener.ended("fail"));
        // Type 0 wraps the whole run. Within it each stage starts, may report progress, and
        // succeeds; types 5 and 6 start and succeed inside 2 and 3, before their progress.
        assertEquals(List.of("start 0", "start 4", "ok 4",
                "start 1", "progress 1", "ok 1",
                "start 2", "start 5", "ok 5", "progress 2", "ok 2",
                "start 3", "start 6", "ok 6", "progress 3", "ok 3", "ok 0"), listener.events);
        assertEquals(0, ssmp.getState());
        // The first result, from ok 4, is the node data. The last, from ok 0, holds ping, download
        // and upload together.
        SSMPNodeData node = (SSMPNodeData) listener.results.get(0);
        assertEquals("loopback-tls", node.getNodeName());
        assertEquals(1, node.getDownloadNumbers());
        SSMPData data = (SSMPData) listener.results.get(listener.results.size() - 1);
        assertEquals("127.0.0.1", data.getSsmpPingData().getHost());
        assertEquals(0, data.getSsmpPingData().getLostNum());
        assertTrue(data.getSsmpDownData().getAvgSpeed() > 0);
        assertTrue(data.getSsmpUpData().getAvgSpeed() > 0);
        List<String> requests = Backend.LOG.subList(served, Backend.LOG.size());
        assertTrue(requests.contains("POST speedtest.example:8443/gnsts-sdk-interface/appSDKAction/speedRequest.action"));
        assertTrue(requests.stream().anyMatch(line -> line.startsWith("GET 127.0.0.1:18443/download/")));
        assertTrue(requests.contains("POST 127.0.0.1:18443/upload"));

        JSONObject report = report();
        assertEquals(0, report.getInt("errorCode"));
        assertEquals("127.0.0.1:18443-4", report.getString("ssmpUrl"));
        assertEquals(0.1, report.getDouble("upBdRate"), 1e-9);
        // The session id is the SCSP system uuid followed by a dash and more text.
        assertTrue(report.getString("sessionId").startsWith(SCSP.getSystemParams().getUuid() + "-"));
        assertEquals(data.getSsmpDownData().getAvgSpeed(), report.getJSONObject("ssmpDownData").getLong("avgSpeed"));
        assertEquals(data.getSsmpUpData().getAvgSpeed(), report.getJSONObject("ssmpUpData").getLong("avgSpeed"));
        // the node's two download and two upload threads: host, kind, time, bytes, connect time,
        // connects; a download asks for 50 MB at each of its 3 connects at most
        JSONArray threads = report.getJSONArray("threadInfo");
        assertEquals(4, threads.length());
        assertEquals("d", threads.getJSONArray(0).getString(1));
        // Column 1 is the kind, "d" for download, and column 3 the bytes, at most 3 × 50 MB =
        // 150,000,000.
        assertTrue(threads.getJSONArray(0).getLong(3) <= 150_000_000L);
    }

    @Test
    public void aDownloadOnlyRunSkipsPingAndUpload() throws Exception {
        Events listener = new Events();
        // Added listeners hear the run too; one that removes itself on its first result is let go.
        Events added = new Events();
        // This listener removes itself from inside its own first onSuccess, while the run goes on
        // delivering to the other listeners.
        Events once = new Events() {
            @Override
            public void onSuccess(int type, SSMPBaseData data) {
                super.onSuccess(type, data);
                ssmp.removeListener(this);
            }
        };
        ssmp.addListener(added);
        ssmp.addListener(once);
        SSMPConfig config = new SSMPConfig();
        config.setRunModule(SSMP.MODULE_DWON);
        ssmp.start(config, mark, listener);
        await(() -> listener.ended("ok 0") || listener.ended("fail"));
        ssmp.removeListener(added);
        // Without the ping and upload stages, only types 4, 2 and 5 run inside type 0.
        assertEquals(List.of("start 0", "start 4", "ok 4",
                "start 2", "start 5", "ok 5", "progress 2", "ok 2", "ok 0"), listener.events);
        assertEquals(listener.events, added.events);
        // once heard up to ok 4, its first result, and nothing after it removed itself.
        assertEquals(List.of("start 0", "start 4", "ok 4"), once.events);
        JSONObject report = report();
        assertEquals(SSMP.MODULE_DWON, report.getInt("runModule"));
        assertTrue(report.has("ssmpDownData"));
        // The report holds the data only of the stages that ran.
        assertFalse(report.has("ssmpPingData") || report.has("ssmpUpData"));
        // The config, with the stage config the run read, serializes whole.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(config);
        SSMPConfig copy = (SSMPConfig) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(SSMP.MODULE_DWON, copy.getRunModule());
    }

    @Test
    public void aRunStartedFromOnFailureIsLeftRunning() throws Exception {
        Events second = new Events();
        Events first = new Events() {
            @Override
            public void onFailure(int code, String msg) {
                super.onFailure(code, msg);
                ssmp.start(null, mark, second);
            }
        };
        SSMPConfig nothing = new SSMPConfig();
        // Run module 0 selects no stage, so the run fails with ERROR_PROCESS_MODULE_NULL and
        // first's onFailure starts a second run.
        nothing.setRunModule(0);
        ssmp.start(nothing, mark, first);
        await(() -> first.ended("fail"));
        assertEquals(ErrorConstant.ERROR_PROCESS_MODULE_NULL, first.code);
        // State 1 shows the run started from onFailure is still going; a finished or stopped run
        // leaves state 0. stop then ends it before tearDown releases the instance.
        assertEquals(1, ssmp.getState());
        ssmp.stop();
    }

    @Test
    public void aSecondStartIsRefusedAndStopEndsTheRun() throws Exception {
        Events listener = new Events();
        Events second = new Events();
        ssmp.start(listener);
        // While the first run is going, a second start fails at once with ERROR_RUNNING on its own
        // listener. The first run is unaffected.
        ssmp.start(second);
        assertEquals(List.of("fail"), second.events);
        assertEquals(SSMP.ERROR_RUNNING, second.code);
        // Waits until the download stage has reported progress, so that stop lands mid-download.
        await(() -> listener.events.contains("progress 2"));
        ssmp.stop();
        // stop has delivered onStop by the time it returns, and the state is back to 0.
        assertTrue(listener.ended("stop"));
        assertEquals(0, ssmp.getState());
        Thread.sleep(1500); // a running download would have sampled again by now
        // Runs any callbacks queued during the wait. The listener still ends on stop, so nothing
        // was reported after it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(listener.ended("stop"));
    }
}
