// Stand-in for the Flutter embedding's shim registry (a host that can't be had here): it gives a
// v1 plugin its registrar on an engine, reaching the engine's activity and application, the
// process's messenger and its platform-view registry.
package io.flutter.embedding.engine.plugins.shim;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewRegistry;

public class ShimPluginRegistry {
    private final FlutterEngine engine;

    public ShimPluginRegistry(FlutterEngine engine) {
        this.engine = engine;
    }

    /**
     * This stub ignores pluginKey. Flutter's throws IllegalStateException when the same key is
     * asked for twice.
     */
    public PluginRegistry.Registrar registrarFor(String pluginKey) {
        Context context = engine.getContext();
        return new PluginRegistry.Registrar() {
            @Override
            public Activity activity() {
                return context instanceof Activity ? (Activity) context : null;
            }

            @Override
            public Context context() {
                return context.getApplicationContext();
            }

            @Override
            public BinaryMessenger messenger() {
                return BinaryMessenger.INSTANCE;
            }

            @Override
            public PlatformViewRegistry platformViewRegistry() {
                return PlatformViewRegistry.INSTANCE;
            }
        };
    }
}
