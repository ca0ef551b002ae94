/*
 * Plain holder of nine strings, each null until its setter runs; setters store the given reference
 * without checks, and a later call overwrites the earlier value, so readers see whatever was set
 * last.
 */
package com.meltara.basis;

/**
 * The SDK user and device that MeltaRa.initialize records; the function classes read it for their
 * requests.
 */
public class UserInfo {

    private String appKey;

    /**
     * Put into each Kafka report that KafkaUtil.reportData builds, together with uid and uuid,
     * under the key spid.
     */
    private String spid;

    private String uid;

    /**
     * Stored apart from uid; the report carries each one in its own field.
     */
    private String uuid;

    private String version;

    private String systemVersion;

    private String manufacturer;

    private String model;

    private String equipmentType;

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getSpid() {
        return spid;
    }

    public void setSpid(String spid) {
        this.spid = spid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getEquipmentType() {
        return equipmentType;
    }

    public void setEquipmentType(String equipmentType) {
        this.equipmentType = equipmentType;
    }
}
