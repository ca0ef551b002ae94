// Stand-in for the Tencent map SDK's projection (a renderer, not rebuilt here): a flat mapping
// around the camera, the view's centre at the camera's target, 256 * 2^zoom pixels to 360 degrees.
package com.tencent.tencentmap.mapsdk.maps;

import android.graphics.Point;

import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

public class Projection {
    private final LatLng target;
    private final double degreesPerPixel;
    private final int centreX;
    private final int centreY;

    Projection(TencentMap map, int width, int height) {
        target = map.target;
        degreesPerPixel = 360 / (256 * Math.pow(2, map.zoom));
        centreX = width / 2;
        centreY = height / 2;
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(target.latitude - (point.y - centreY) * degreesPerPixel,
                target.longitude + (point.x - centreX) * degreesPerPixel);
    }

    public Point toScreenLocation(LatLng latLng) {
        return new Point((int) Math.round(centreX + (latLng.longitude - target.longitude) / degreesPerPixel),
                (int) Math.round(centreY - (latLng.latitude - target.latitude) / degreesPerPixel));
    }
}
