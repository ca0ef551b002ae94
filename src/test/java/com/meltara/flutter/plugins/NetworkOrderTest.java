/*
 * Runs the speed-up order flow of NetworkPlugin against the local basis and order servers. Before
 * each test, both servers are started, a Network wrapper is built, and the SDK is started before
 * the user's spid and uid are read; these key the paid order or trial that SsopApi grants the
 * device. The tests then call NetworkPlugin methods and check reply codes, data and pushes. Some
 * tests mark a backend port as down, so tearDown marks both ports up again.
 */
package com.meltara.flutter.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.meltara.basis.MeltaRa;
import com.meltara.netquery.NotifyView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import backend.BasisApi;
import backend.SsopApi;
import console.AppRunner;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * The broadband speed-up order through NetworkPlugin, against the order server: products,
 * speed-up, trial, stop and verify, the order state with App's notification, and the operator.
 * The SDK is started as Dart does it, by SpeedTestPlugin's testRegister.
 */
@RunWith(AppRunner.class)
public class NetworkOrderTest {
    /**
     * A fresh wrapper per test; spid and uid are what SsopApi.setOrder and grantTrial need to
     * match this device's user.
     */
    private Network n;
    private String spid;
    private String uid;

    @Before
    public void setUp() throws Exception {
        BasisApi.start();
        SsopApi.start();
        n = new Network();
        n.startSdk();
        spid = MeltaRa.getUserInfo().getSpid();
        uid = MeltaRa.getUserInfo().getUid();
    }

    @After
    public void tearDown() {
        // Runs even after a failed test, so a port left down never leaks into the next test.
        Backend.setDown(SsopApi.PORT, false);
        Backend.setDown(BasisApi.PORT, false);
    }

    /**
     * An unchecked cast for the nested reply maps.
     */
    private static Map<?, ?> map(Object o) {
        return (Map<?, ?>) o;
    }

    @Test
    public void productsSpeedUpStopAndVerifyWithTheNotification() throws Exception {
        Map<?, ?> products = n.call("product");
        assertEquals(0, products.get("code"));
        // Index 1 of the product list is the 300 Mbit product; the whole map is compared, so any
        // extra or renamed key fails.
        assertEquals(Map.of("pid", "p300", "name", "300M提速包月", "price", "19.90", "mDown", 300, "days", 30),
                ((List<?>) products.get("data")).get(1));

        // Unpaid: refused, and the order state asked again.
        Map<?, ?> refused = n.call("speedUp");
        assertEquals(40204, refused.get("code"));
        // After the refusal, verify still answers false, since no order exists yet.
        assertEquals(false, n.data("verify"));
        // Once the server holds a paid p300 order, the next speedUp succeeds.
        SsopApi.setOrder(spid, uid, "p300");
        Map<?, ?> speedUp = n.call("speedUp");
        assertEquals(0, speedUp.get("code"));
        Map<?, ?> info = map(speedUp.get("data"));
        assertEquals(true, info.get("hasOrder"));
        assertEquals("speed-on", info.get("status"));
        assertEquals(300, info.get("mDown"));
        // eTime is compared with currentTimeMillis, so it is epoch milliseconds and must lie in
        // the future.
        assertTrue(info.toString(), (Long) info.get("eTime") > System.currentTimeMillis());
        assertEquals(true, n.data("verify"));
        // Pushed to Dart, and to App: the notification shows only with a phone number.
        assertEquals(info.get("eTime"), map(n.last("onNetworkInfoChange").arguments).get("eTime"));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(NotifyView.NOTIFY_ID));
        n.call("closeLogin", "phone", "13800000000");
        // The notification is posted asynchronously, so the test polls up to 20 s for it after
        // closeLogin supplies the number.
        Dart.await(() -> shadowOf(notifications).getNotification(NotifyView.NOTIFY_ID) != null, 20_000);

        assertEquals(true, n.data("stopSpeedUp"));
        assertEquals("speed-off", map(n.data("netInfo")).get("status"));
        // A second stop answers false because the speed-up is already off.
        assertEquals(false, n.data("stopSpeedUp"));
    }

    @Test
    public void trialOnceAndTheLastKnownStateWhenTheServerIsDown() throws Exception {
        // The order that the other test set is gone: this device has paid for nothing.
        assertEquals(40204, n.call("speedUp").get("code"));
        // Without a granted trial, trialSpeedUp is refused as well.
        assertEquals(40304, n.call("trialSpeedUp").get("code"));
        SsopApi.grantTrial(spid, uid, "p100");
        Map<?, ?> info = map(n.call("trialSpeedUp").get("data"));
        assertEquals(true, info.get("istrail"));
        assertEquals(100, info.get("mDown"));

        Backend.setDown(SsopApi.PORT, true);
        // With the order server down, querySSOP still answers the trial info obtained before,
        // equal to the earlier map.
        assertEquals(info, n.data("querySSOP"));
    }

    @Test
    public void operatorIsAskedAgainAfterAFailure() throws Exception {
        // Baseline count of operator lookups, so only requests made after this point count.
        int asked = asked();
        Backend.setDown(BasisApi.PORT, true);
        // queryOperator replies with the id map at once; the lookup and its retries happen
        // afterwards.
        assertEquals(Map.of("id", n.id), n.call("queryOperator", "retryCount", 2));
        // Waits until the first lookup, made while the server is down, has reached the backend
        // log.
        Dart.await(() -> asked() > asked, 20_000);
        Thread.sleep(200);
        Backend.setDown(BasisApi.PORT, false);
        // The next try is a second later.
        Dart.await(() -> {
            // Each poll advances the main looper by 500 ms, so the retry scheduled a second later
            // becomes due after two polls without waiting real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return n.last("onNetworkInfoChange") != null;
        }, 20_000);
        Map<?, ?> operator = map(map(n.last("onNetworkInfoChange").arguments).get("operator"));
        assertEquals("中国移动", operator.get("optName"));
        assertEquals("北京市", operator.get("provinceName"));
    }

    private static int asked() {
        // The lock on Backend.LOG is held while streaming it, so the list is read as a whole while
        // other threads may append to it.
        synchronized (Backend.LOG) {
            return (int) Backend.LOG.stream().filter(line -> line.endsWith("/ipQuery/common/ipQueryList")).count();
        }
    }
}
