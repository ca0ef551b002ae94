// Stand-in for Flutter's PlatformViewFactory (a host that can't be had here): makes the view for
// one view type when Dart shows it (PlatformViewRegistry.create). Creation arguments pass in the
// process as they are, so the codec is only taken.
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.StandardMessageCodec;

public abstract class PlatformViewFactory {
    /**
     * This stub drops the codec. Flutter's keeps it for getCreateArgsCodec.
     */
    public PlatformViewFactory(StandardMessageCodec createArgsCodec) {
    }

    public abstract PlatformView create(Context context, int viewId, Object args);
}
