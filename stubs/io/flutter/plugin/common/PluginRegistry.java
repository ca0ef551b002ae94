// Stand-in for Flutter's v1 plugin registry (a host that can't be had here): the registrar that a
// v1 plugin is registered with.
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;

import io.flutter.plugin.platform.PlatformViewRegistry;

public interface PluginRegistry {
    /**
     * Flutter's Registrar has more methods, such as activeContext and textures.
     */
    interface Registrar {
        /** The activity the engine is attached to, or null. */
        Activity activity();

        /** The application's context. */
        Context context();

        BinaryMessenger messenger();

        PlatformViewRegistry platformViewRegistry();
    }
}
