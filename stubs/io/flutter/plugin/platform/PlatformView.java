// Stand-in for Flutter's PlatformView (a host that can't be had here): an Android view that Dart
// shows inside its UI.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
