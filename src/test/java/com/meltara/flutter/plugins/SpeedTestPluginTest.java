/*
 * Checks SpeedTestPlugin running the SDK speed test against the local node and pacing the results
 * out to Dart. setUp starts every backend and Kafka, makes the plugin, and requires testRegister
 * to succeed before any test calls start. stages condenses the pushes made after a given index
 * into method-and-step labels, result returns the newest measurement map under a key, and
 * awaitComplete waits for onComplete. The first test checks the stage order and the speed counts;
 * the second checks stop and a start with no network.
 */
package com.meltara.flutter.plugins;

import static com.meltara.flutter.plugins.Dart.pushes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import backend.KafkaBroker;
import console.AppRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** SpeedTestPlugin: the SDK's speed test against the local node, paced out to Dart. */
@RunWith(AppRunner.class)
public class SpeedTestPluginTest {
    private static final Map<String, Object> OK = Map.of("isSuccess", true);

    private final Dart dart = new Dart();
    private String id;

    @Before
    public void setUp() {
        Backend.startAll();
        KafkaBroker.start();
        id = dart.start("SpeedTestPlugin");
        assertEquals(OK, dart.call(id, "testRegister"));
    }

    /** The pushes from the from-th on, each as method and step, a run of progress as one. */
    private List<String> stages(int from) {
        List<String> stages = new ArrayList<>();
        for (MethodCall push : pushes(id).subList(from, pushes(id).size())) {
            Object step = ((Map<?, ?>) push.arguments).get("step");
            String stage = push.method + (step == null ? "" : " " + step);
            // Only consecutive equal onProgress labels collapse; other repeats are kept. For
            // example, onPrepare, onPrepare, onProgress 2, onProgress 2, onSuccess 2 gives
            // onPrepare, onPrepare, onProgress 2, onSuccess 2.
            if (stages.isEmpty() || !stages.get(stages.size() - 1).equals(stage) || !push.method.equals("onProgress")) {
                stages.add(stage);
            }
        }
        return stages;
    }

    private Map<?, ?> result(String key) {
        // Keeps the newest push whose arguments contain the key and throws if there is none.
        return (Map<?, ?>) pushes(id).stream().filter(p -> ((Map<?, ?>) p.arguments).containsKey(key))
                .reduce((first, last) -> last).map(p -> ((Map<?, ?>) p.arguments).get(key)).orElseThrow();
    }

    private void awaitComplete(int from) throws InterruptedException {
        // Waits up to 60 s for onComplete after the index from.
        Dart.await(() -> stages(from).contains("onComplete"), 60_000);
    }

    @Test
    public void startPushesEachStageAndTheSpeedsMeasured() throws Exception {
        assertEquals(OK, dart.call(id, "start", "backTime", 500, "onlyDown", false));
        awaitComplete(0);
        assertEquals(List.of("onPrepare", "onPrepare", "onStart 1", "onSuccess 1", "onStart 2", "onProgress 2",
                "onSuccess 2", "onStart 3", "onProgress 3", "onSuccess 3", "onComplete"), stages(0));
        // Each of the SDK's samples is paced out as 1000 / backTime values.
        Map<?, ?> counts = (Map<?, ?>) pushes(id).get(1).arguments;
        Map<?, ?> down = result("down");
        // With backTime 500, 1000 / 500 = 2, so each SDK sample in ospeeds becomes two paced
        // values in speeds.
        assertEquals(counts.get("down"), 2L * ((List<?>) down.get("ospeeds")).size());
        assertEquals(counts.get("down"), (long) ((List<?>) down.get("speeds")).size());
        assertTrue((Long) down.get("avg") > 0 && (Long) result("up").get("avg") > 0);

        // Download only, on the same plugin: its speeds are its own.
        int second = pushes(id).size();
        assertEquals(OK, dart.call(id, "start", "backTime", 500, "onlyDown", true));
        awaitComplete(second);
        assertTrue(stages(second).containsAll(List.of("onStart 2", "onSuccess 2")));
        // With onlyDown set, step 3 never starts.
        assertTrue(!stages(second).contains("onStart 3"));
        down = result("down");
        assertEquals(2 * ((List<?>) down.get("ospeeds")).size(), ((List<?>) down.get("speeds")).size());
    }

    @Test
    public void stopEndsTheRunningTest() throws Exception {
        assertEquals(OK, dart.call(id, "start", "backTime", 500));
        Dart.await(() -> stages(0).contains("onProgress 2"), 60_000);
        // A second start while one runs is taken and changes nothing.
        assertEquals(OK, dart.call(id, "start", "backTime", 100));
        assertEquals(OK, dart.call(id, "stop"));
        int stopped = pushes(id).size();
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds of real time and three of main-looper time pass with no new push after
        // stop.
        assertEquals(stopped, pushes(id).size());

        // Started again with no network: the failure is pushed.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertEquals(OK, dart.call(id, "start", "backTime", 500));
        Dart.idle();
        assertEquals(List.of("onFailure"), stages(stopped));
    }
}
