// Stand-in for the Flutter engine (a host that can't be had here): it keeps the context that it
// is made with, so that plugins registered on it reach the app and the activity.
package io.flutter.embedding.engine;

import android.content.Context;

public class FlutterEngine {
    private final Context context;

    /**
     * This keeps only the context. Flutter's constructor also loads the native engine and starts
     * Dart.
     */
    public FlutterEngine(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
