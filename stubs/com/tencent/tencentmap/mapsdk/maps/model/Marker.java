// Stand-in for the Tencent map SDK's marker (a renderer, not rebuilt here): it keeps the options
// it was added with, its icon and position, and whether its info window may show.
package com.tencent.tencentmap.mapsdk.maps.model;

public class Marker {
    private final MarkerOptions options;
    private BitmapDescriptor icon;
    private LatLng position;
    private boolean infoWindowEnable;

    public Marker(MarkerOptions options) {
        this.options = options;
        this.icon = options.icon;
        this.position = options.position;
    }

    public MarkerOptions getOptions() {
        return options;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public boolean isInfoWindowEnable() {
        return infoWindowEnable;
    }

    public void setInfoWindowEnable(boolean enable) {
        infoWindowEnable = enable;
    }

    /** A marker's info window shows its title, and these markers have none: nothing to draw. */
    public void showInfoWindow() {
    }
}
