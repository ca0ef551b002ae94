package com.meltara.flutter.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.meltara.netquery.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The Dart side as the plugin tests play it: MainActivity started as the launcher starts it
 * (its registrant registers PlsPlugin and so pls.manager), then calls on pls.manager.
 */
final class Dart {
    /** What call(...) gives when the native side never answered, or answered notImplemented. */
    static final Object NO_REPLY = "no reply";
    static final Object NOT_IMPLEMENTED = "notImplemented";

    /**
     * setup() runs the activity through create, start and resume, so pls.manager exists before the
     * first send.
     */
    final ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();

    /** The reply to one call on a channel: its value, NO_REPLY or NOT_IMPLEMENTED; an error fails. */
    Object send(String channel, String method, Object arguments) {
        // An array so the anonymous Result can write the reply. It stays NO_REPLY if no callback
        // runs before the idle below ends.
        Object[] reply = {NO_REPLY};
        BinaryMessenger.INSTANCE.call(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // Thrown inside the callback, so an error fails the test during the call rather
                // than coming back as a value.
                throw new AssertionError(method + ": " + errorMessage);
            }

            @Override
            public void notImplemented() {
                reply[0] = NOT_IMPLEMENTED;
            }
        });
        // Replies posted to the main looper arrive only when it is idled. A reply from a worker
        // thread after this point is missed and reads as NO_REPLY; Network.call waits for those.
        idle();
        return reply[0];
    }

    /** Registers a plugin by name on pls.manager and sends init, as Dart does; gives its id. */
    String start(String name) {
        String id = (String) send("pls.manager", "register", args("name", name));
        // Every plugin is initialised before use, and init must answer with the same id.
        assertEquals(Map.of("id", id), call(id, "init"));
        return id;
    }

    /** A call on pls.manager to the plugin with this id, with the arguments given as key, value. */
    Object call(String id, String method, Object... keyValues) {
        Map<String, Object> arguments = args(keyValues);
        // Put after the pairs, so the plugin's id wins over any "id" among keyValues.
        arguments.put("id", id);
        return send("pls.manager", method, arguments);
    }

    static Map<String, Object> args(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        // keyValues are key, value pairs with String keys. An odd count throws on the last key,
        // and a repeated key keeps its last value.
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** The calls that the plugin with this id has made into Dart, in order. */
    static List<MethodCall> pushes(String id) {
        List<MethodCall> calls = new ArrayList<>();
        // The list is copied under its own lock, and the copy is read without it.
        synchronized (BinaryMessenger.INSTANCE.toDart) {
            BinaryMessenger.INSTANCE.toDart.stream().filter(s -> s.channel.equals(id)).forEach(s -> calls.add(s.call));
        }
        return calls;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, its clock kept with real time, until done holds: pushes come there
     * from worker threads and timers, and the plugins post their own delayed work.
     */
    static void await(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Real time and the looper clock advance together by 20 ms per pass, so delayed posts
            // fall due at about the time they would on a device.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
