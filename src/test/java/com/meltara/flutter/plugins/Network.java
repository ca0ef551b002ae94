package com.meltara.flutter.plugins;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Map;

/**
 * NetworkPlugin as Dart reaches it (Dart: MainActivity started, the plugin registered on
 * pls.manager and initialised); its replies come from worker threads, so each call waits for its
 * own.
 */
final class Network {
    final Dart dart = new Dart();
    final String id = dart.start("NetworkPlugin");

    /** The SDK start that Dart makes: SpeedTestPlugin's testRegister. */
    void startSdk() {
        // The SDK is started the way Dart starts it: SpeedTestPlugin registered, then testRegister
        // called.
        dart.call(dart.start("SpeedTestPlugin"), "testRegister");
    }

    /** The reply to method within waitMs: its value, Dart.NOT_IMPLEMENTED or Dart.NO_REPLY. */
    Object call(long waitMs, String method, Object... keyValues) throws InterruptedException {
        Map<String, Object> arguments = Dart.args(keyValues);
        arguments.put("id", id);
        Object[] reply = {Dart.NO_REPLY};
        BinaryMessenger.INSTANCE.call("pls.manager", method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // Stored, not thrown: the callback may run on a worker thread, where a throw would
                // not reach the test. It is rethrown on the test thread below.
                reply[0] = new AssertionError(method + ": " + errorMessage);
            }

            @Override
            public void notImplemented() {
                reply[0] = Dart.NOT_IMPLEMENTED;
            }
        });
        long end = System.currentTimeMillis() + waitMs;
        // do-while, so the looper is idled at least once even when waitMs is 0, and a reply
        // already posted is delivered.
        do {
            Dart.idle();
            Thread.sleep(20);
        } while (reply[0] == Dart.NO_REPLY && System.currentTimeMillis() < end);
        if (reply[0] instanceof AssertionError) throw (AssertionError) reply[0];
        return reply[0];
    }

    /** The reply to method, waited for up to 30 s. */
    Map<?, ?> call(String method, Object... keyValues) throws InterruptedException {
        // NO_REPLY and NOT_IMPLEMENTED are strings, so a timeout or unknown method shows up here
        // as a ClassCastException.
        return (Map<?, ?>) call(30_000, method, keyValues);
    }

    /** The data of a reply {id, data}. */
    Object data(String method, Object... keyValues) throws InterruptedException {
        Map<?, ?> reply = call(method, keyValues);
        // A reply carrying another id, or none, means a different plugin answered.
        if (!id.equals(reply.get("id"))) throw new AssertionError(method + " answered " + reply);
        return reply.get("data");
    }

    List<MethodCall> pushes() {
        return Dart.pushes(id);
    }

    /** The last push of method, or null. */
    MethodCall last(String method) {
        MethodCall last = null;
        // The last match wins; the result is null if method was never pushed.
        for (MethodCall call : pushes()) if (call.method.equals(method)) last = call;
        return last;
    }
}
