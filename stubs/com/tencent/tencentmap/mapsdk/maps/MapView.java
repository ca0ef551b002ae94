// Stand-in for the Tencent map SDK's MapView (a renderer, not rebuilt here): a plain view that
// holds its map, which keeps the markers, camera and location it is given; it draws nothing.
package com.tencent.tencentmap.mapsdk.maps;

import android.content.Context;
import android.view.View;

public class MapView extends View {
    private final TencentMap map = new TencentMap(this);

    public MapView(Context context) {
        super(context);
    }

    public TencentMap getMap() {
        return map;
    }

    // The lifecycle that a renderer follows; with nothing drawn there is nothing to do.
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }
}
