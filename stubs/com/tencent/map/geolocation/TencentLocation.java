// Stand-in for the Tencent location SDK's fix (a device, not rebuilt here): the values of the
// position setting at the time of the report (TencentLocationManager).
package com.tencent.map.geolocation;

import java.util.Properties;

public class TencentLocation {
    public static final int ERROR_OK = 0;

    private final Properties fix;

    TencentLocation(Properties fix) {
        this.fix = fix;
    }

    private String text(String key) {
        return fix.getProperty(key, "");
    }

    /**
     * A key that is absent or empty gives 0 here, and a value that is not a number throws
     * NumberFormatException, whereas the SDK's getters return the fix's own values.
     */
    private double number(String key) {
        String value = text(key);
        return value.isEmpty() ? 0 : Double.parseDouble(value);
    }

    public String getProvider() {
        return text("provider");
    }

    public double getLatitude() {
        return number("latitude");
    }

    public double getLongitude() {
        return number("longitude");
    }

    public double getAltitude() {
        return number("altitude");
    }

    public float getAccuracy() {
        return (float) number("accuracy");
    }

    public float getBearing() {
        return (float) number("bearing");
    }

    public String getAddress() {
        return text("address");
    }

    public String getNation() {
        return text("nation");
    }

    public String getProvince() {
        return text("province");
    }

    public String getCity() {
        return text("city");
    }

    public String getDistrict() {
        return text("district");
    }

    public String getStreet() {
        return text("street");
    }

    public String getStreetNo() {
        return text("streetNo");
    }

    public String getCityCode() {
        return text("cityCode");
    }

    public String getadCode() {
        return text("adCode");
    }

    public int getIndoorLocationType() {
        return (int) number("indoorLocationType");
    }

    @Override
    public String toString() {
        return "TencentLocation" + fix;
    }
}
