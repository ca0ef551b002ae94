// Stand-in for the Tencent map SDK's my-location style (a renderer, not rebuilt here): the look
// of the location dot, which a plain stand-in doesn't draw.
package com.tencent.tencentmap.mapsdk.maps.model;

public class MyLocationStyle {
    public MyLocationStyle myLocationType(int type) {
        return this;
    }

    public MyLocationStyle strokeWidth(int width) {
        return this;
    }

    public MyLocationStyle strokeColor(int color) {
        return this;
    }

    public MyLocationStyle fillColor(int color) {
        return this;
    }
}
