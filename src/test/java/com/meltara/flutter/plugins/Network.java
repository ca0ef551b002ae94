package com.meltara.flutter.plugins;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.meltara.netquery.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * NetworkPlugin as Dart reaches it: MainActivity started as the launcher starts it, the plugin
 * registered on pls.manager and initialised; its replies come from worker threads, so each call
 * waits for its own.
 */
final class Network {
    static final Object NO_REPLY = "no reply";
    static final Object NOT_IMPLEMENTED = "notImplemented";

    final ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
    final String id = (String) send("register", Map.of("name", "NetworkPlugin"), 1000);

    Network() throws InterruptedException {
        call(1000, "init");
    }

    /** A call on pls.manager; its reply within waitMs: the value, NOT_IMPLEMENTED or NO_REPLY. */
    private static Object send(String method, Object arguments, long waitMs) {
        Object[] reply = {NO_REPLY};
        BinaryMessenger.INSTANCE.call("pls.manager", method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply[0] = new AssertionError(method + ": " + errorMessage);
            }

            @Override
            public void notImplemented() {
                reply[0] = NOT_IMPLEMENTED;
            }
        });
        long end = System.currentTimeMillis() + waitMs;
        do {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (reply[0] == NO_REPLY && System.currentTimeMillis() < end);
        if (reply[0] instanceof AssertionError) throw (AssertionError) reply[0];
        return reply[0];
    }

    /** The SDK start that Dart makes: SpeedTestPlugin's testRegister. */
    void startSdk() {
        send("testRegister", Map.of("id", send("register", Map.of("name", "SpeedTestPlugin"), 1000)), 1000);
    }

    /** The reply to this plugin's method, with the arguments given as key, value, within waitMs. */
    Object call(long waitMs, String method, Object... keyValues) throws InterruptedException {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) arguments.put((String) keyValues[i], keyValues[i + 1]);
        arguments.put("id", id);
        return send(method, arguments, waitMs);
    }

    /** The reply to method, waited for up to 30 s. */
    Map<?, ?> call(String method, Object... keyValues) throws InterruptedException {
        return (Map<?, ?>) call(30_000, method, keyValues);
    }

    /** The data of a reply {id, data}. */
    Object data(String method, Object... keyValues) throws InterruptedException {
        Map<?, ?> reply = call(method, keyValues);
        if (!id.equals(reply.get("id"))) throw new AssertionError(method + " answered " + reply);
        return reply.get("data");
    }

    /** The calls that this plugin has made into Dart, in order. */
    List<MethodCall> pushes() {
        List<MethodCall> calls = new ArrayList<>();
        synchronized (BinaryMessenger.INSTANCE.toDart) {
            BinaryMessenger.INSTANCE.toDart.stream().filter(s -> s.channel.equals(id)).forEach(s -> calls.add(s.call));
        }
        return calls;
    }

    /** The last push of method, or null. */
    MethodCall last(String method) {
        MethodCall last = null;
        for (MethodCall call : pushes()) if (call.method.equals(method)) last = call;
        return last;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds. */
    static void await(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }
}
