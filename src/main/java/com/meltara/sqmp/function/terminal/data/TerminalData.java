/*
 * Holds one description of the device: brand, model, CPU, storage and memory, screen, system,
 * operator, region, network type and position. Setters fill it and getters return each field
 * unchanged; no field is checked or derived here.
 */
package com.meltara.sqmp.function.terminal.data;

/**
 * SQMP's terminal (device) result, which MeltaRa holds for the speed test.
 */
public class TerminalData {
    /**
     * Strings default to null and numbers to 0 until a setter runs. A field never filled reads as
     * null or 0, not as a marker value.
     */
    private String phoneBrand;
    private String phoneModel;
    private String cpuModel;
    /**
     * In MB.
     */
    private float romSize;
    /**
     * In MB.
     */
    private float ramSize;
    private int pixelsWidth;
    private int pixelsHeight;
    private String systemType;
    private String systemVersion;
    /**
     * "M", "U", "T", "O" (other), or the strategy's operator.
     */
    private String operator;
    private String province;
    private String city;
    private String area;
    /**
     * 0 none, 1 Wi-Fi, 2 Ethernet, 3 mobile.
     */
    private int netType;
    /**
     * The position of the speed test (LtUtil): degrees, region and a description.
     */
    private double longitude;
    private double latitude;
    private String region;
    private String location;

    public String getPhoneBrand() {
        return phoneBrand;
    }

    public void setPhoneBrand(String phoneBrand) {
        this.phoneBrand = phoneBrand;
    }

    public String getPhoneModel() {
        return phoneModel;
    }

    public void setPhoneModel(String phoneModel) {
        this.phoneModel = phoneModel;
    }

    public String getCpuModel() {
        return cpuModel;
    }

    public void setCpuModel(String cpuModel) {
        this.cpuModel = cpuModel;
    }

    public float getRomSize() {
        return romSize;
    }

    /**
     * Stored as given, e.g. setRomSize(-1f) keeps -1. No unit conversion happens here.
     */
    public void setRomSize(float romSize) {
        this.romSize = romSize;
    }

    public float getRamSize() {
        return ramSize;
    }

    public void setRamSize(float ramSize) {
        this.ramSize = ramSize;
    }

    public int getPixelsWidth() {
        return pixelsWidth;
    }

    /**
     * Width and height are stored separately and never swapped or compared, so the orientation is
     * whatever the caller passed.
     */
    public void setPixelsWidth(int pixelsWidth) {
        this.pixelsWidth = pixelsWidth;
    }

    public int getPixelsHeight() {
        return pixelsHeight;
    }

    public void setPixelsHeight(int pixelsHeight) {
        this.pixelsHeight = pixelsHeight;
    }

    public String getSystemType() {
        return systemType;
    }

    public void setSystemType(String systemType) {
        this.systemType = systemType;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public void setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
    }

    public String getOperator() {
        return operator;
    }

    /**
     * Any string is accepted. The letters listed in the field's comment are not enforced, and null
     * is stored as null.
     */
    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public int getNetType() {
        return netType;
    }

    /**
     * Any int is stored as given, including values outside 0 to 3.
     */
    public void setNetType(int netType) {
        this.netType = netType;
    }

    /**
     * Longitude, latitude, region and location have setters but no getters in this class. Within
     * it they can be written but not read back.
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Degrees, like longitude. A position never written stays 0, 0 rather than being marked
     * missing.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
