/*
 * Drives the SDK's start end to end against local backends. setUp starts the Kafka broker and both
 * APIs and sets the device up on LTE with Wi-Fi active. The test then initialises MeltaRa, waits
 * for the Wi-Fi data and reads this run's reports from the dial topic. Reports are matched to this
 * test by its SP id and their tactic entries by busiType. The count of dial requests in the
 * backend log shows whether a second run asked the server again.
 */
package com.meltara.sqmp.function.ip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.meltara.basis.MeltaRa;
import com.meltara.basis.TestSdk;
import com.meltara.sqmp.TestDevice;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import backend.BasisApi;
import backend.KafkaBroker;
import backend.SsmpApi;
import console.AppRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The collection at the SDK's start: its init event reaches the app's InitProvider, which runs
 * the quality run (SQMP.runTestSync) for MeltaRa and then the dial tasks (IpTester.runIpTest),
 * each task's results going to the task's Kafka topic.
 */
@RunWith(AppRunner.class)
public class IpTesterTest {
    /**
     * The request line the backend logs for each fetch of the dial tasks; dialRequests counts it.
     */
    private static final String DIAL = "POST dial.service.example:8443/idcSdkDialServer/idc/getDial";
    private Application app;
    /**
     * Unique per test instance, so reports that other runs left on the shared topic are filtered
     * out by their factory field.
     */
    private final String spid = "sp" + System.nanoTime();

    @Before
    public void setUp() {
        KafkaBroker.start();
        BasisApi.start();
        SsmpApi.start();
        app = RuntimeEnvironment.getApplication();
        TestDevice.lte(app);
        TestDevice.wifi(app);
    }

    /** This test's reports (by its SP, the reports' factory), once there are count of them. */
    private List<JSONObject> reports(int count) throws Exception {
        List<JSONObject> mine = new ArrayList<>();
        long end = System.currentTimeMillis() + 30_000;
        // Polls for at most 30 seconds. Each pass rebuilds the list from a fresh read, so a report
        // is never counted twice. On timeout the shorter list is returned, and the caller's size
        // assertion fails on it.
        while (mine.size() < count && System.currentTimeMillis() < end) {
            mine.clear();
            for (String value : KafkaBroker.read("sqmp-dial", 1, 3000)) {
                JSONObject report = new JSONObject(value);
                if (spid.equals(report.optString("factory"))) mine.add(report);
            }
        }
        return mine;
    }

    private static JSONObject entry(JSONArray array, String busiType) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            // Returns the first entry with this busiType, and fails the test with the whole array
            // when none has it.
            if (busiType.equals(array.getJSONObject(i).getString("busiType"))) return array.getJSONObject(i);
        }
        throw new AssertionError("no " + busiType + " in " + array);
    }

    private static long dialRequests() {
        // Counted while holding the log's monitor, so the stream sees one consistent list.
        synchronized (Backend.LOG) {
            return Backend.LOG.stream().filter(DIAL::equals).count();
        }
    }

    @Test
    public void theInitEventCollectsTheQualityDataAndReportsEachDialTask() throws Exception {
        MeltaRa.initialize(app, "key1", spid, "user1");
        // The signal is pushed again on every poll until the Wi-Fi data appears, so it still
        // reaches listeners that register only after initialize returns; the RSRP checked below is
        // this -95.
        TestSdk.await(() -> {
            TestDevice.signal(app);
            return MeltaRa.getWifiData() != null;
        });
        assertEquals("Home", MeltaRa.getWifiData().getSsid());
        assertEquals(1, MeltaRa.getTerminalData().getNetType());
        assertEquals(-95, MeltaRa.getSignalData().getRsrp());

        List<JSONObject> reports = reports(2);
        assertEquals(2, reports.size());
        // Topic order is not fixed, so the report with game tactics is taken as the game one and
        // the other as the website one.
        JSONObject game = reports.get(0).has("gameTactics") ? reports.get(0) : reports.get(1);
        JSONObject website = game == reports.get(0) ? reports.get(1) : reports.get(0);
        assertEquals("loopback-game", game.getString("dialTaskId"));
        assertEquals("202", game.getString("dataType"));
        assertEquals("1", game.getString("netType"));
        assertFalse(game.getString("probeId").isEmpty());

        JSONObject icmp = entry(game.getJSONArray("gameTactics"), "icmp");
        assertEquals("127.0.0.1", icmp.getString("ip"));
        assertEquals(0, icmp.getJSONObject("ping").getInt("errcode"));
        assertEquals(0, icmp.getJSONObject("ping").getDouble("loss"), 0);
        assertTrue(icmp.getJSONObject("ping").getDouble("delay") > 0);
        // On loopback the trace has one hop, written with a trailing comma.
        assertEquals("127.0.0.1,", icmp.getJSONObject("traceroute").getString("ip"));
        assertEquals(0, entry(game.getJSONArray("gameTactics"), "tcp").getJSONObject("ping").getDouble("loss"), 0);
        // nothing listens on the closed target's port
        assertEquals(100, entry(game.getJSONArray("gameTactics"), "closed").getJSONObject("ping").getDouble("loss"), 0);

        JSONObject page = entry(website.getJSONArray("websiteTactics"), "page").getJSONObject("http");
        assertEquals(200, page.getInt("httpCode"));
        assertEquals("127.0.0.1", page.getString("realIp"));
        assertTrue(page.getLong("basePageSize") > 5000);
        assertTrue(page.getLong("tcpDelay") >= 0);
        // The closed target yields no HTTP code and -1 for the TCP delay, which is how a failed
        // connection shows in these reports.
        JSONObject closed = entry(website.getJSONArray("websiteTactics"), "closed").getJSONObject("http");
        assertEquals(0, closed.getInt("httpCode"));
        assertEquals(-1, closed.getLong("tcpDelay"));

        // the server's intervalTime (600 s) holds the next run off
        long asked = dialRequests();
        // Called directly right after the first run; the request count staying the same shows no
        // new dial fetch was made.
        IpTester.getInstance().runIpTest();
        assertEquals(asked, dialRequests());
        assertNotNull(MeltaRa.getSignalData());
    }
}
