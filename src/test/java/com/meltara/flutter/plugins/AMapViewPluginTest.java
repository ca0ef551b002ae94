/*
 * Drives AMapViewPlugin through the Dart helper. It registers the plugin, creates its platform
 * view by id, and calls each method on pls.manager, checking the TencentMap state after each call.
 * Every call is answered with a map holding the plugin id. The test covers markers drawn from
 * numeric or string coordinates and redrawn on refresh. It also covers zooming with a double, an
 * int or no level, the recentre, location and geocode calls, and the replacement of a disposed
 * view by a new map set up the same way.
 */
package com.meltara.flutter.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.tencent.tencentmap.mapsdk.maps.MapView;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;

import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;

import console.AppRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** AMapViewPlugin: the map that Dart shows as the platform view "<id>/AMapView". */
@RunWith(AppRunner.class)
public class AMapViewPluginTest {
    /**
     * Compares a marker's coordinates within 1e-9 to absorb floating-point error.
     */
    private static void assertAt(double lat, double lng, Marker marker) {
        assertEquals(lat, marker.getPosition().latitude, 1e-9);
        assertEquals(lng, marker.getPosition().longitude, 1e-9);
    }

    @Test
    public void showsMarkersZoomsAndLocates() {
        Dart dart = new Dart();
        String id = dart.start("AMapViewPlugin");
        PlatformView view = PlatformViewRegistry.INSTANCE.create(dart.activity.get(), id + "/AMapView", 1, null);
        MapView mapView = (MapView) view.getView();
        // Lays the view out at a full-screen size before the map state is read.
        mapView.layout(0, 0, 1080, 1920);
        TencentMap map = mapView.getMap();
        // init: zoom five below the maximum, the my-location layer fed from the location stand-in.
        assertEquals(15f, map.getZoom(), 0);
        assertEquals(39.908823, map.getMyLocation().getLatitude(), 1e-9);

        assertEquals(Map.of("id", id), dart.call(id, "onCreate"));
        // The second entry gives every number as a string, so the plugin must accept both forms;
        // markers are expected in list order.
        assertEquals(Map.of("id", id), dart.call(id, "addMarkers", "datas", new ArrayList<>(List.of(
                Map.of("down", 95.5, "up", 20, "address", "东长安街", "lat", 39.9, "lng", 116.4, "time", "10:00", "netType", 1),
                Map.of("down", "300", "up", "50", "address", "人民广场", "lat", "31.23", "lng", "121.47", "time", "10:05", "netType", 2)))));
        List<Marker> markers = map.getMarkers();
        assertEquals(2, markers.size());
        assertAt(39.9, 116.4, markers.get(0));
        assertAt(31.23, 121.47, markers.get(1));
        // A call without data draws nothing new.
        assertEquals(Map.of("id", id), dart.call(id, "addMarkers"));
        assertEquals(2, map.getMarkers().size());

        // refresh draws the kept markers again.
        assertEquals(Map.of("id", id), dart.call(id, "refresh"));
        // markers is the list read earlier and now holds four, so the map's marker list is live
        // and refresh appends copies instead of replacing the first two.
        assertEquals(4, markers.size());
        assertAt(39.9, 116.4, markers.get(2));
        assertAt(31.23, 121.47, markers.get(3));

        assertEquals(Map.of("id", id), dart.call(id, "zoom", "zoomLevel", 12.0));
        assertEquals(12f, map.getZoom(), 0);
        assertEquals(Map.of("id", id), dart.call(id, "zoom", "zoomLevel", 13));
        assertEquals(13f, map.getZoom(), 0);
        // With no level the zoom returns to 15, the level set at init.
        assertEquals(Map.of("id", id), dart.call(id, "zoom"));
        assertEquals(15f, map.getZoom(), 0);

        LatLng target = map.getCameraTarget();
        assertEquals(Map.of("id", id), dart.call(id, "screenCenterLocation"));
        assertEquals(target.latitude, map.getCameraTarget().latitude, 1e-9);
        assertEquals(target.longitude, map.getCameraTarget().longitude, 1e-9);

        // The location update lands through the main looper, so the looper is idled before the
        // longitude is checked.
        assertEquals(Map.of("id", id), dart.call(id, "location"));
        Dart.idle();
        assertEquals(116.397470, map.getMyLocation().getLongitude(), 1e-9);
        // Geocoding is not done here: the call is only answered.
        assertEquals(Map.of("id", id), dart.call(id, "geocodeSearch", "address", "东长安街"));

        // The page shown again after its view was disposed gets a new map, set up as the first.
        view.dispose();
        // New view id 2 under the same plugin id; it must be a different MapView, again at zoom
        // 15.
        MapView again = (MapView) PlatformViewRegistry.INSTANCE.create(dart.activity.get(), id + "/AMapView", 2, null).getView();
        assertNotSame(mapView, again);
        assertEquals(15f, again.getMap().getZoom(), 0);
    }
}
