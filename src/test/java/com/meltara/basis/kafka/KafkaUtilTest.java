/*
 * Sends reports through KafkaUtil.reportData to a local Kafka broker, then reads the strategy's
 * topic back to check them. setUp starts the broker and the SDK and fetches a strategy first,
 * because both the topic and the probe id come from it. Each run tags its reports with a unique
 * mark, so messages that other runs left on the topic are filtered out. A report without a usable
 * Kafka param must send nothing.
 */
package com.meltara.basis.kafka;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.meltara.basis.TestSdk;
import com.meltara.basis.function.strategy.StrategyTest;
import com.meltara.basis.function.strategy.data.StrategyData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import backend.KafkaBroker;
import console.AppRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Reports go through the project's Kafka producer to the broker and topic of the strategy. */
@RunWith(AppRunner.class)
public class KafkaUtilTest {
    private Application app;
    private StrategyData strategy;
    private String topic;
    /**
     * nanoTime makes the mark differ between runs that share the broker.
     */
    private final String mark = "run" + System.nanoTime();

    @Before
    public void setUp() throws Exception {
        KafkaBroker.start();
        TestSdk.start();
        app = RuntimeEnvironment.getApplication();
        // as ReportStrategyTask does: the strategy first, then the report
        strategy = StrategyTest.fetch().data;
        // split takes a regex, so the pipe is escaped. For example, brokers|1|netprobe-report
        // gives netprobe-report at index 2.
        topic = strategy.getKafkaParam().split("\\|")[2];
    }

    private JSONObject event(String name) throws Exception {
        return new JSONObject().put("mark", mark).put("event", name);
    }

    /** This test's reports on the topic, once there are count of them (or after 30 s). */
    private List<JSONObject> reports(int count) throws Exception {
        List<JSONObject> mine = new ArrayList<>();
        long end = System.currentTimeMillis() + 30_000;
        int seen = 0;
        while (mine.size() < count && System.currentTimeMillis() < end) {
            // Rereads the topic, passing one more than the count last seen. mine is cleared and
            // rebuilt from the full list on each pass, so no report is counted twice.
            List<String> all = KafkaBroker.read(topic, seen + 1, 3000);
            seen = all.size();
            mine.clear();
            for (String value : all) {
                JSONObject report = new JSONObject(value);
                // The sent event sits under data; reports from other runs carry a different mark
                // or none.
                if (mark.equals(report.getJSONObject("data").optString("mark"))) mine.add(report);
            }
        }
        return mine;
    }

    @Test
    public void reportsReachTheStrategysTopic() throws Exception {
        KafkaUtil.reportData(app, 4001, strategy, event("first"));
        KafkaUtil.reportData(app, 4001, strategy, event("second"));
        List<JSONObject> reports = reports(2);
        // A set, because the two reports may come back in either order.
        Set<String> events = new TreeSet<>();
        for (JSONObject report : reports) {
            events.add(report.getJSONObject("data").getString("event"));
            assertEquals(4001, report.getInt("dataType"));
            assertEquals("sp1", report.getString("spid"));
            assertEquals(strategy.getProbeId(), report.getString("probeId"));
        }
        assertEquals(Set.of("first", "second"), events);
    }

    @Test
    public void withoutAKafkaParamNothingIsSent() throws Exception {
        KafkaUtil.reportData(app, 4001, null, event("lost"));
        StrategyData noTopic = new StrategyData();
        // Only the broker list, with no pipe-separated topic, so reportData has no topic to send
        // to.
        noTopic.setKafkaParam(KafkaBroker.BROKERS);
        KafkaUtil.reportData(app, 4001, noTopic, event("lost"));
        // Sent after the two lost reports; had either gone out, it would appear among this run's
        // reports and make the size larger than 1.
        KafkaUtil.reportData(app, 4001, strategy, event("after"));
        List<JSONObject> reports = reports(1);
        assertEquals(1, reports.size());
        assertEquals("after", reports.get(0).getJSONObject("data").getString("event"));
    }
}
