// Stand-in for Flutter's platform-view registry (a host that can't be had here): the view
// factories by view type, for the process. When the Dart side (the console, a test) shows a view
// of a type, create(...) has its factory make it, as the engine does.
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PlatformViewRegistry {
    public static final PlatformViewRegistry INSTANCE = new PlatformViewRegistry();

    private final Map<String, PlatformViewFactory> factories = new ConcurrentHashMap<>();

    private PlatformViewRegistry() {
    }

    /** False when the view type already has a factory, which stays. */
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewTypeId, factory) == null;
    }

    /** The view that Dart shows as viewType, or null when no factory has that type. */
    public PlatformView create(Context context, String viewType, int viewId, Object args) {
        PlatformViewFactory factory = factories.get(viewType);
        return factory == null ? null : factory.create(context, viewId, args);
    }
}
