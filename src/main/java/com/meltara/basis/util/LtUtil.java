package com.meltara.basis.util;

import android.content.Context;

import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

/**
 * The device's position for the reports, from the Tencent location SDK that the app carries:
 * locationOnce asks for one fix, getData gives the latest one (null before any), stop ends a
 * request still waiting.
 */
public class LtUtil implements TencentLocationListener {

    /**
     * The one listener handed to the SDK; locationOnce registers it and stop removes it, so
     * removeUpdates always gets back the object that was registered.
     */
    private static final LtUtil instance = new LtUtil();

    /**
     * Static and volatile: written from the SDK callback and read by getData on any thread. Each
     * fix replaces the whole object, so a reader sees either the old fix or the new one, never a
     * mix.
     */
    private static volatile MapLocationData data;

    private TencentLocationManager manager;

    public static LtUtil getInstance() {
        return instance;
    }

    public static void locationOnce(Context context) {
        // The manager is fetched again on every call; stop acts on the one from the latest call.
        instance.manager = TencentLocationManager.getInstance(context);
        instance.manager.requestLocationUpdates(TencentLocationRequest.create(), instance);
    }

    public static MapLocationData getData() {
        return data;
    }

    public void stop() {
        if (manager != null) {
            manager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(TencentLocation location, int error, String reason) {
        // A failed fix keeps the previous data and leaves the request running for a later try.
        if (error != TencentLocation.ERROR_OK) {
            LogUtil.i("LtUtil", "no fix: " + reason);
            return;
        }
        data = new MapLocationData(location.getLongitude(), location.getLatitude(),
                location.getProvince() + location.getCity() + location.getDistrict(), location.getAddress());
        // One good fix is enough, so updates end here rather than repeating.
        stop();
    }

    @Override
    public void onStatusUpdate(String name, int status, String desc) {
    }

    /**
     * A fix: longitude and latitude in degrees, the region (province, city, district) and the
     * address.
     */
    public static class MapLocationData {
        private final double longitude;
        private final double latitude;
        private final String region;
        private final String address;

        MapLocationData(double longitude, double latitude, String region, String address) {
            this.longitude = longitude;
            this.latitude = latitude;
            this.region = region;
            this.address = address;
        }

        public double getLongitude() {
            return longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public String getRegion() {
            return region;
        }

        @Override
        public String toString() {
            return longitude + "," + latitude + " " + address;
        }
    }
}
