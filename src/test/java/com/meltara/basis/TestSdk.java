package com.meltara.basis;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.meltara.basis.util.LiveDataBus;

import backend.BasisApi;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The SDK start that the basis tests begin from, and waiting for callbacks on the main looper. */
public final class TestSdk {
    private TestSdk() {
    }

    /**
     * MeltaRa keeps its user for the process, and the sandbox outlives a test: forget it. The SDK
     * tests start without the collection at init: the bus is emptied, so that the app's
     * InitProvider (InitProviderTest) no longer hears the init event.
     */
    public static void reset() throws Exception {
        // userInfo is a private static field, so reflection is the only way to clear it.
        Field user = MeltaRa.class.getDeclaredField("userInfo");
        user.setAccessible(true);
        // The owner is null because the field is static.
        user.set(null, null);
        // Clearing the channel map drops every bus, together with its observers and last value.
        Field channels = LiveDataBus.class.getDeclaredField("channels");
        channels.setAccessible(true);
        ((Map<?, ?>) channels.get(null)).clear();
    }

    /**
     * A fresh SDK start on this test's application, as SpeedTestPlugin's testRegister makes it,
     * with the back-end it talks to.
     */
    public static UserInfo start() throws Exception {
        // The back-end runs before the start, which talks to it.
        BasisApi.start();
        reset();
        // The app key and the spid are both "sp1" here.
        return MeltaRa.initialize(RuntimeEnvironment.getApplication(), "sp1", "sp1", "user1");
    }

    /** Runs the main looper until done holds; results are posted there from worker threads. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Wall-clock budget of 20 s for done to hold.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The pause lets worker threads post before the next idle.
            Thread.sleep(20);
        }
    }
}
