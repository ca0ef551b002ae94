// Stand-in for the Tencent map SDK's marker options (a renderer, not rebuilt here): the icon and
// position a marker is added with.
package com.tencent.tencentmap.mapsdk.maps.model;

public class MarkerOptions {
    BitmapDescriptor icon;
    LatLng position;

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }
}
