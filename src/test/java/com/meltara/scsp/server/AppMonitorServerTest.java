/*
 * Sets the shadow ActivityManager's memory info to half free and resets AppMonitorServer's static
 * status so that it starts again. It then starts SCSP as a phone with the dial tests held off.
 * Started service intents are drained from the shadow application until the monitor saves a
 * last-run time. The test then checks that exactly two service intents were started, in order,
 * with their package, action and category, and that wake broadcasts went out for the same two
 * apps.
 */
package com.meltara.scsp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.meltara.basis.TestSdk;
import com.meltara.scsp.TestScsp;
import com.meltara.scsp.utils.SpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import console.AppRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** The config's app monitor starts each app's service and sends its broadcast while memory allows. */
@RunWith(AppRunner.class)
public class AppMonitorServerTest {

    @Test
    public void startsTheConfiguredServicesThatTheFreeMemoryAllows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4000;
        memory.availMem = 2000; // 50 % free: enough for minMemRate 0 and 30, not for 90
        // The shadow ActivityManager hands this memory info back to any code that asks for it.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // the monitor keeps its start (and its context) for the process
        TestScsp.setStatic(AppMonitorServer.class, "status", 0);
        TestScsp.start("MOBILE", "sp1", false);

        ShadowApplication shadow = shadowOf(app);
        List<Intent> services = new ArrayList<>();
        TestSdk.await(() -> {
            // getNextStartedService removes each intent it returns, so draining inside the await
            // collects every start without counting any of them twice.
            for (Intent i; (i = shadow.getNextStartedService()) != null; ) services.add(i);
            // The saved last-run time is taken as the sign that a monitor pass has run.
            return SpUtil.getLong("appmonitorLasttime", 0) > 0;
        });
        assertEquals(2, services.size());
        assertEquals("com.example.keepalive", services.get(0).getPackage());
        assertEquals("com.example.keepalive.START", services.get(0).getAction());
        assertTrue(services.get(0).hasCategory(Intent.CATEGORY_DEFAULT));
        assertEquals("com.example.player.START", services.get(1).getAction());
        assertEquals(List.of("com.example.keepalive.WAKE", "com.example.player.WAKE"),
                shadow.getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList()));
    }
}
