// Stand-in for Flutter's MethodChannel (a host that can't be had here): the handler set on a
// channel answers the calls that the Dart side sends by that name (BinaryMessenger.call), and
// invokeMethod records a call into Dart in BinaryMessenger.toDart.
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) {
            messenger.handlers.remove(name);
        } else {
            messenger.handlers.put(name, handler);
        }
    }

    public void invokeMethod(String method, Object arguments) {
        // This stub encodes nothing, so values that Flutter's codec rejects with
        // IllegalArgumentException are recorded here.
        messenger.toDart.add(new BinaryMessenger.Sent(name, new MethodCall(method, arguments)));
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The reply to one Dart call. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
