package io.flutter.plugins;

import androidx.annotation.Keep;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.shim.ShimPluginRegistry;

/**
 * The app's plugin registrant, as Flutter's tool generates it: the app has one (v1) plugin,
 * PlsPlugin, registered through the engine's shim registry.
 */
@Keep
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        // The shim lets a v1 plugin register on a v2 FlutterEngine.
        ShimPluginRegistry shimPluginRegistry = new ShimPluginRegistry(flutterEngine);
        com.meltara.flutter.plugins.PlsPlugin.registerWith(
                shimPluginRegistry.registrarFor("com.meltara.flutter.plugins.PlsPlugin"));
    }
}
