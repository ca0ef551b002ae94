/*
 * Checks that MainActivity treats a "From" extra of "notify" as a notification tap and that an
 * empty one is not. On a tap it stores the time in the "com.meltara.notify" preferences and sends
 * one broadcast with that action, both at creation and on a new intent. taps counts those
 * broadcasts from the shadowed application, so each assertion sees the running total for the test.
 */
package com.meltara.netquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import console.AppRunner;

/** The notification's tap: MainActivity started or brought back with the extra "From". */
@RunWith(AppRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read after the activity runs; getLong falls back to 0 when no tap was stored.
     */
    private final SharedPreferences notify = app.getSharedPreferences("com.meltara.notify", Context.MODE_PRIVATE);

    private long taps() {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> "com.meltara.notify".equals(i.getAction())).count();
    }

    @Test
    public void tapStoresTheTimeAndTellsTheApp() {
        long before = System.currentTimeMillis();
        Intent tap = new Intent(app, MainActivity.class).putExtra("From", "notify");
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, tap).setup();
        long time = notify.getLong("time", 0);
        // The stored time must fall between the moment before setup and now.
        assertTrue(time >= before && time <= System.currentTimeMillis());
        assertEquals(1, taps());

        // A tap while the app runs comes as a new intent; one without "From" is not a tap.
        activity.newIntent(new Intent(app, MainActivity.class).putExtra("From", ""));
        assertEquals(1, taps());
        activity.newIntent(tap);
        assertEquals(2, taps());
    }

    @Test
    public void launcherStartIsNoTap() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(notify.contains("time"));
        assertEquals(0, taps());
    }
}
