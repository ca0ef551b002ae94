/*
 * Starts the broker, clears KafkaUtil's static database handle, starts SCSP, and waits for the
 * config's Kafka parameter. Each test tags its data with a mark built from nanoTime, so that reads
 * from the shared topic keep only this test's reports. The first test sends maps to an explicit
 * broker list through reportData. The others use reportSpeedtestData, which sends to the broker
 * named in the config's Kafka parameter and adds device fields around the caller's map. The last
 * test points the config at a dead port, sees one cached row, then restores the parameter and sees
 * both reports arrive and the cache empty.
 */
package com.meltara.scsp.utils.kafka;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meltara.scsp.SCSP;
import com.meltara.basis.TestSdk;
import com.meltara.scsp.TestScsp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import backend.KafkaBroker;
import console.AppRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Reports go encrypted through the project's Kafka producer (Metadata v0, Produce v1) to the
 * broker; while it can't be reached they wait in the SQLite cache.
 */
@RunWith(AppRunner.class)
public class KafkaUtilTest {
    private static final String TOPIC = "netprobe-scsp";
    /**
     * Unique to each test instance, so reports left on the topic by earlier runs are filtered out.
     */
    private final String mark = "run" + System.nanoTime();
    private Application app;

    @Before
    public void setUp() throws Exception {
        KafkaBroker.start();
        KafkaBroker.read(TOPIC, 1, 1000); // the topic exists before the first report, as on a real broker
        app = RuntimeEnvironment.getApplication();
        TestScsp.setStatic(KafkaUtil.class, "simpleDb", null); // the cache of an earlier test's app
        TestScsp.start("MOBILE", "sp-kafka", false);
        // reportSpeedtestData relies on the config's Kafka parameter, so the config must be loaded
        // first.
        TestSdk.await(() -> SCSP.getConfigData().getKafkaParam() != null);
    }

    private Map<String, Object> data(String event) {
        Map<String, Object> data = new HashMap<>();
        data.put("mark", mark);
        data.put("event", event);
        return data;
    }

    /** This test's speed-test reports on the topic, once there are count of them. */
    private List<JSONObject> speedReports(int count) throws Exception {
        // Speed-test reports hold the caller's map under data, so the mark is looked for there
        // rather than at the top level.
        return TestScsp.reports(TOPIC, count, r -> r.has("data") && mark.equals(r.optJSONObject("data").optString("mark")));
    }

    /**
     * Counts the rows of the cache table, opened read-only; returns -1 when the database or the
     * table cannot be read.
     */
    private int cachedRows() {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("kafka_data").getPath(), null,
                SQLiteDatabase.OPEN_READONLY); Cursor c = db.rawQuery("select count(*) from KafkaData", null)) {
            c.moveToFirst();
            return c.getInt(0);
        } catch (Exception e) {
            return -1; // not made yet
        }
    }

    @Test
    public void reportsReachTheBrokerGiven() throws Exception {
        KafkaUtil.reportData(KafkaBroker.BROKERS, TOPIC, new JSONObject(data("first")));
        KafkaUtil.reportData(KafkaBroker.BROKERS, TOPIC, new JSONObject(data("second")));
        // A sorted set, so the check holds whichever order the two reports arrive in.
        Set<String> events = new TreeSet<>();
        for (JSONObject report : TestScsp.reports(TOPIC, 2, r -> mark.equals(r.optString("mark")))) {
            events.add(report.getString("event"));
        }
        assertEquals(Set.of("first", "second"), events);
    }

    @Test
    public void aSpeedTestReportGoesToTheConfigsBrokerWithTheDevice() throws Exception {
        KafkaUtil.reportSpeedtestData("2.5.1", "union-1", data("speed"));
        JSONObject report = speedReports(1).get(0);
        assertEquals("305", report.getString("dataType"));
        assertEquals("union-1", report.getString("unionCode"));
        assertEquals("sp-kafka", report.getString("spid"));
        assertEquals(SCSP.getConfigData().getProbeId(), report.getString("probeId"));
        assertEquals(SCSP.getSystemParams().getUuid(), report.getString("uuid"));
    }

    @Test
    public void whileTheBrokerIsDownAReportWaitsForTheNext() throws Exception {
        // The live value is kept so it can be put back once the report has been cached.
        String live = SCSP.getConfigData().getKafkaParam();
        SCSP.getConfigData().setKafkaParam("127.0.0.1:39098|1|" + TOPIC); // no broker answers there
        KafkaUtil.reportSpeedtestData("2.5.1", "union-2", data("waiting"));
        // The failed send leaves exactly one row in the cache.
        TestSdk.await(() -> cachedRows() == 1);
        SCSP.getConfigData().setKafkaParam(live);
        // Once the broker answers again, the cached report arrives along with this one; their
        // order is not fixed, hence the set below.
        KafkaUtil.reportSpeedtestData("2.5.1", "union-3", data("next"));
        Set<String> events = new TreeSet<>();
        for (JSONObject report : speedReports(2)) {
            events.add(report.getJSONObject("data").getString("event"));
        }
        assertEquals(Set.of("next", "waiting"), events);
        // The row is removed after delivery, so the cache ends up empty.
        TestSdk.await(() -> cachedRows() == 0);
    }
}
