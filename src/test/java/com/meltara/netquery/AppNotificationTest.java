/*
 * Sends order broadcasts to App and checks the notification it draws. The posted RemoteViews are
 * inflated into real views so their text and visibility can be read. send broadcasts and then
 * idles the main looper, so the receiver has run before any check; order builds the JSON the
 * receiver parses. Timing is checked by advancing the looper clock and comparing notification
 * instances, since each redraw posts a new Notification object.
 */
package com.meltara.netquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import console.AppRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

/** The speed-up notification that App draws from the broadcast NetworkPlugin sends. */
@RunWith(AppRunner.class)
public class AppNotificationTest {
    private App app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void send(String data) {
        // The receiver runs on the main looper, so idling it here makes the update visible to the
        // next assertion.
        app.sendBroadcast(new Intent("com.meltara.flutter_netcheck.notify").putExtra("Data", data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * cDown and mDown are fixed at 100 and 300, which the notification shows as Mbps texts. eTime
     * is an absolute end time in milliseconds.
     */
    private static String order(boolean hasOrder, String phone, String status, long eTime) throws Exception {
        return new JSONObject().put("phone", phone).put("hasOrder", hasOrder).put("cDown", 100)
                .put("mDown", 300).put("status", status).put("eTime", eTime).toString();
    }

    private View shown() {
        Notification n = notifications.getNotification(NotifyView.NOTIFY_ID);
        assertNotNull("notification 10033 is posted", n);
        // Applies the notification's RemoteViews to a fresh layout, so that findViewById and
        // getText work on them.
        return n.contentView.apply(app, new FrameLayout(app));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Every receiver of action is registered for the app's own broadcasts only. */
    public static void assertNotExported(String action) {
        // Counts the registered receivers whose filter has the action, and each must carry
        // RECEIVER_NOT_EXPORTED. At least one must exist, so an action that nobody listens for
        // fails too.
        int receivers = 0;
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction(action)) {
                assertEquals(action, Context.RECEIVER_NOT_EXPORTED, w.flags & Context.RECEIVER_NOT_EXPORTED);
                receivers++;
            }
        }
        assertTrue(action, receivers > 0);
    }

    @Test
    public void speedOnShowsCountdownAndRefreshesEverySecond() throws Exception {
        assertNotExported("com.meltara.flutter_netcheck.notify");
        // 3_725_500 ms is 1 h 2 min 5.5 s. The extra half second keeps the shown seconds at 05
        // while a few milliseconds pass before the draw.
        send(order(true, "13800000000", "speed-on", System.currentTimeMillis() + 3_725_500));
        View v = shown();
        assertEquals("100Mbps", text(v, R.id.tx_cdown));
        assertEquals("300Mbps", text(v, R.id.tx_mdown));
        assertEquals("01:02:05\n提速成功", text(v, R.id.tx_timer));
        assertEquals(View.VISIBLE, v.findViewById(R.id.tx_timer).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.tx_speedup).getVisibility());

        // App reads the wall clock, so the redraw is seen as a newly posted notification.
        Notification first = notifications.getNotification(NotifyView.NOTIFY_ID);
        // Advancing the clock one second runs the refresh that redraws the countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotSame(first, notifications.getNotification(NotifyView.NOTIFY_ID));
    }

    @Test
    public void endedOrOtherStatusShowsTheSpeedUpButton() throws Exception {
        // A speed-on order whose end time has already passed falls back to the speed-up button,
        // just as a non-speed-on status does.
        send(order(true, "13800000000", "speed-on", System.currentTimeMillis() - 1000));
        View v = shown();
        assertEquals(View.GONE, v.findViewById(R.id.tx_timer).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.tx_speedup).getVisibility());

        send(order(true, "13800000000", "speed-off", System.currentTimeMillis() + 60_000));
        assertEquals(View.VISIBLE, shown().findViewById(R.id.tx_speedup).getVisibility());
    }

    @Test
    public void noOrderPhoneZeroOrEmptyDataClearsAndMalformedJsonChangesNothing() throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        send(order(true, "13800000000", "speed-on", end));
        Notification before = notifications.getNotification(NotifyView.NOTIFY_ID);
        // Unparseable JSON leaves the posted notification untouched, so the same instance is still
        // there.
        send("{not json");
        assertSame(before, notifications.getNotification(NotifyView.NOTIFY_ID));
        // Valid JSON without the order's fields changes nothing either, and the refresh goes on.
        send("{\"phone\":\"13800000000\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotSame(before, notifications.getNotification(NotifyView.NOTIFY_ID));

        // Each of these clears the notification: an order with hasOrder false, then phone "0" with
        // an order, and later an empty Data string after a fresh order.
        send(order(false, "13800000000", "speed-on", end));
        assertNull(notifications.getNotification(NotifyView.NOTIFY_ID));

        send(order(true, "0", "speed-on", end));
        assertNull(notifications.getNotification(NotifyView.NOTIFY_ID));

        send(order(true, "13800000000", "speed-on", end));
        send("");
        assertNull(notifications.getNotification(NotifyView.NOTIFY_ID));
        // Cleared means the one-second refresh stopped too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(notifications.getNotification(NotifyView.NOTIFY_ID));
    }
}
