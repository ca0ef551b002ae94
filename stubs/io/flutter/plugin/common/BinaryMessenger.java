// Stand-in for the Flutter engine's messenger (a host that can't be had here): it carries method
// calls by channel name inside the process. The Dart side (the console, the tests) calls a
// channel with call(...) and gets the handler's reply through its Result; the calls that the
// native side makes into Dart (MethodChannel.invokeMethod) are recorded in toDart, in order.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BinaryMessenger {
    /** The process's one messenger: every engine's channels meet here, as Dart would see them. */
    public static final BinaryMessenger INSTANCE = new BinaryMessenger();

    final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    /** Every call that the native side made into Dart, in order. */
    public final List<Sent> toDart = Collections.synchronizedList(new ArrayList<>());

    private BinaryMessenger() {
    }

    /** One native-to-Dart call: the channel it went out on, its method and arguments. */
    public static final class Sent {
        public final String channel;
        public final MethodCall call;

        Sent(String channel, MethodCall call) {
            this.channel = channel;
            this.call = call;
        }
    }

    /**
     * A Dart-to-native call, on the calling thread. As in Flutter, a channel with no handler
     * answers notImplemented, and a handler's RuntimeException answers error.
     */
    public void call(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            // Flutter replies with e.getMessage() and the stack trace. This stub uses e.toString()
            // and no details.
            result.error("error", e.toString(), null);
        }
    }
}
