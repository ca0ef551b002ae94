package com.meltara.flutter.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import backend.BasisApi;
import backend.KafkaBroker;
import console.AppRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The quality report: Dart's game tactics with the SQMP run's terminal, signal and Wi-Fi, sent
 * to Kafka as report 4001 on the topic of the probe strategy (backend/basis-strategy.json).
 */
@RunWith(AppRunner.class)
public class NetworkReportTest {
    /**
     * Unique per run. Reports that earlier runs left on the topic don't match it.
     */
    private final String mark = "run" + System.nanoTime();

    /** This test's reports on the strategy's topic, in order, once there are count (or after 30 s). */
    private List<JSONObject> reports(int count) throws Exception {
        List<JSONObject> mine = new ArrayList<>();
        long end = System.currentTimeMillis() + 30_000;
        // The topic is read again from its start each round, so mine holds each report once and in
        // topic order.
        while (mine.size() < count && System.currentTimeMillis() < end) {
            Dart.idle();
            mine.clear();
            for (String value : KafkaBroker.read("netprobe-report", 1, 1000)) {
                JSONObject report = new JSONObject(value);
                JSONObject game = report.getJSONObject("data").optJSONObject("gameTactics");
                // Reports without gameTactics, or with another run's mark, are skipped. The prefix
                // also matches -early, -1 and -2.
                if (game != null && game.optString("mark").startsWith(mark)) mine.add(report);
            }
        }
        // After 30 s this may hold fewer than count; get(0) on an empty list then throws.
        return mine;
    }

    @Test
    public void reportsGoToKafkaOnceTheSdkIsStarted() throws Exception {
        KafkaBroker.start();
        BasisApi.start();
        Network n = new Network();
        // Before the SDK starts, the SQMP run fails and nothing is sent.
        n.call("report", "data", Map.of("mark", mark + "-early"));
        n.startSdk();
        n.call("report", "data", Map.of("mark", mark + "-1", "game", "王者荣耀"));
        // If the -early report had been sent, it would come first here and fail the mark check.
        JSONObject first = reports(1).get(0);
        assertEquals(4001, first.getInt("dataType"));
        assertEquals(Map.of("mark", mark + "-1", "game", "王者荣耀"),
                Map.of("mark", first.getJSONObject("data").getJSONObject("gameTactics").getString("mark"),
                        "game", first.getJSONObject("data").getJSONObject("gameTactics").getString("game")));
        assertEquals(0, first.getJSONObject("data").getJSONObject("ssmpData").length());
        assertTrue(first.toString(), first.getJSONObject("data").getJSONObject("sqmpData").has("terminalData"));
        // The second report uses the strategy that the first one fetched.
        n.call("report", "data", Map.of("mark", mark + "-2"));
        List<JSONObject> reports = reports(2);
        // Exactly two also proves that the -early report never reached the topic.
        assertEquals(2, reports.size());
        assertEquals(mark + "-2", reports.get(1).getJSONObject("data").getJSONObject("gameTactics").getString("mark"));
    }
}
