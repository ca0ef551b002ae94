/*
 * Robolectric tests of MeltaRa.initialize cover several cases: the UserInfo it builds, and the
 * single init event it puts on the LiveDataBus channel. They also check that later starts return
 * the first user and that the device UUID survives a reset. WdService must hand the event on and
 * stop itself, and bad arguments must throw before any state is set. Each test resets the SDK
 * through TestSdk and observes the init channel for its whole run. Events reach the observer only
 * after the main looper is idled.
 */
package com.meltara.basis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.meltara.basis.util.LiveDataBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import console.AppRunner;

import java.util.ArrayList;
import java.util.List;

/** The SDK start: MeltaRa.initialize fills UserInfo and sends the init event to the bus. */
@RunWith(AppRunner.class)
public class MeltaRaTest {
    private final List<Object> events = new ArrayList<>();
    /**
     * Records every value the bus delivers; observeForever means delivery does not depend on any
     * lifecycle owner's state.
     */
    private final Observer<Object> observer = events::add;
    private MutableLiveData<Object> bus;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSdk.reset();
        bus = LiveDataBus.getInstance("com.meltara.scsp.livedata.action.init");
        bus.observeForever(observer);
        events.clear(); // the value an earlier start posted is handed over at once
    }

    @After
    public void tearDown() {
        bus.removeObserver(observer);
    }

    @Test
    public void initializeFillsTheUserAndPostsTheInitEvent() {
        UserInfo user = MeltaRa.initialize(app, "key1", "sp1", "user1");
        assertSame(user, MeltaRa.getUserInfo());
        assertSame(app, MeltaRa.appContext);
        assertEquals("key1", user.getAppKey());
        assertEquals("sp1", user.getSpid());
        assertEquals("user1", user.getUid());
        assertEquals(Build.MANUFACTURER, user.getManufacturer());
        assertEquals(Build.MODEL, user.getModel());
        assertEquals("MOBILE", user.getEquipmentType());
        assertFalse(user.getUuid().isEmpty());

        // The event reaches the observer through the main looper, so the looper is idled before
        // the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one value, 1, shows that the start delivered a single init event.
        assertEquals(List.of(1), events);

        // Later starts keep the first user, whatever they pass.
        assertSame(user, MeltaRa.initialize(app, "key2", "sp2"));
        assertEquals("sp1", MeltaRa.getUserInfo().getSpid());
    }

    @Test
    public void withoutUidNoneIsSetAndTheDeviceUuidIsKept() throws Exception {
        // The three-argument form passes no uid.
        UserInfo first = MeltaRa.initialize(app, "key1", "sp1");
        assertNull(first.getUid());
        // Only the in-memory user is forgotten; the UUID comes back the same, so it is kept
        // somewhere other than MeltaRa's static field.
        TestSdk.reset();
        assertEquals(first.getUuid(), MeltaRa.initialize(app, "key1", "sp1").getUuid());
    }

    @Test
    public void belowApi26TheServiceHandsTheInitEventOn() {
        // WdService is started directly, without initialize, and must still deliver the init event
        // and then stop itself.
        WdService service = Robolectric.buildService(WdService.class).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1), events);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void badArgumentsThrowAndLeaveTheSdkUnstarted() {
        assertEquals("context is null",
                assertThrows(IllegalArgumentException.class, () -> MeltaRa.initialize(null, "k", "sp")).getMessage());
        assertEquals("key is null",
                assertThrows(IllegalArgumentException.class, () -> MeltaRa.initialize(app, "", "sp")).getMessage());
        assertEquals("spid is null",
                assertThrows(IllegalArgumentException.class, () -> MeltaRa.initialize(app, "k", null, "u")).getMessage());
        // None of the three failures left a user behind, and the idle below shows no event was
        // queued either.
        assertNull(MeltaRa.getUserInfo());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());
    }
}
