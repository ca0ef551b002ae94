/*
 * Starts the local broker, then starts SCSP as a phone with the scheduled dial tests held off, and
 * waits for the config's probe id. It then calls IpTest's test directly. Reports on the dial topic
 * are read back, kept only when their factory matches this test's spid, and keyed by dialTaskId.
 * The checks cover the dial request, the next run time saved about an hour ahead, and each task's
 * results: IPv4 and IPv6 ping and traceroute on loopback, a reachable and a closed TCP target, and
 * website fetches of a resolvable and an unresolvable name.
 */
package com.meltara.scsp.server.ip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meltara.scsp.SCSP;
import com.meltara.basis.TestSdk;
import com.meltara.scsp.TestScsp;
import com.meltara.scsp.utils.SpUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import backend.Backend;
import backend.KafkaBroker;
import console.AppRunner;

import java.net.InetAddress;

import java.util.HashMap;
import java.util.Map;

/**
 * IpTest fetches the dial tasks, runs their ping, traceroute and website tactics on loopback and
 * reports each task to the task's Kafka topic.
 */
@RunWith(AppRunner.class)
public class IpTestTest {
    private static final String TOPIC = "netprobe-dial";

    @Test
    public void runsTheServersTasksAndReportsEach() throws Exception {
        KafkaBroker.start();
        KafkaBroker.read(TOPIC, 1, 1000); // the topic exists before the first report, as on a real broker
        Backend.LOG.clear();
        // Passing false pushes the next-run preference to the far future, so only the direct call
        // below runs the tasks.
        TestScsp.start("MOBILE", "sp-dial", false);
        // The reports carry the config's probe id, so it has to be loaded before the run.
        TestSdk.await(() -> SCSP.getConfigData().getProbeId() != null);
        // Taken before the run so that the saved next time can be bounded from below.
        long before = System.currentTimeMillis();

        IpTest.getInstance().test();
        Map<String, JSONObject> tasks = new HashMap<>();
        // The factory filter drops reports left on the topic by earlier tests that used another
        // spid.
        for (JSONObject report : TestScsp.reports(TOPIC, 2, r -> "sp-dial".equals(r.optString("factory")))) {
            tasks.put(report.getString("dialTaskId"), report);
        }
        assertTrue(Backend.LOG.contains("POST tac.example:8443/idcSdkDialServer/idc/getDial"));
        long next = SpUtil.getLong("com.meltara.scsp.iptest.nexttime", 0);
        // The next run lies 3,600,000 ms, one hour, after the run: at least before plus an hour,
        // and at most now plus an hour.
        assertTrue(next >= before + 3600_000L && next <= System.currentTimeMillis() + 3600_000L);

        JSONObject web = tasks.get("task-game-web");
        assertEquals("202", web.getString("dataType"));
        assertEquals(SCSP.getConfigData().getProbeId(), web.getString("probeId"));
        JSONArray game = web.getJSONArray("gameTactics");
        JSONObject icmp = game.getJSONObject(0);
        assertEquals("127.0.0.1", icmp.getString("ip"));
        // The expected value is normalised through InetAddress so that it matches the form held in
        // the report.
        assertEquals(InetAddress.getByName("::1").getHostAddress(), icmp.getString("ip6"));
        assertEquals(0, icmp.getJSONObject("ping").getInt("errcode"));
        assertEquals(0.0, icmp.getJSONObject("ping").getDouble("loss"), 0);
        assertEquals(0.0, icmp.getJSONObject("ping6").getDouble("loss"), 0);
        // On loopback the trace has a single hop, written with a trailing comma.
        assertEquals("127.0.0.1,", icmp.getJSONObject("traceroute").getString("ip"));
        assertEquals("::1,", icmp.getJSONObject("traceroute6").getString("ip"));
        assertEquals(0.0, game.getJSONObject(1).getJSONObject("ping").getDouble("loss"), 0); // TCP to 8443
        assertEquals(100.0, game.getJSONObject(2).getJSONObject("ping").getDouble("loss"), 0); // a closed port

        JSONArray sites = web.getJSONArray("websiteTactics");
        JSONObject site = sites.getJSONObject(0);
        assertEquals("127.0.0.1", site.getString("ip"));
        assertEquals(200, site.getJSONObject("http").getInt("httpCode"));
        // The reported page size must equal the length of the whole served file.
        assertEquals(Backend.read("scsp-site.html").length(), site.getJSONObject("http").getInt("basePageSize"));
        assertFalse(site.has("http6")); // the site's name has no IPv6 address
        assertFalse(sites.getJSONObject(1).has("http")); // a name that doesn't resolve

        JSONObject video = tasks.get("task-video");
        assertEquals("127.0.0.2", video.getJSONArray("gameTactics").getJSONObject(0).getString("ip"));
        assertFalse(video.has("websiteTactics"));
    }
}
