/*
 * A serializable bean holding one configuration snapshot, with plain getters and setters over its
 * fields and a nested MAConfigData for app monitoring. AppMonitorServer reads it from SpUtil under
 * Constant.configKey. ClientConfigService receives it as the Serializable "configData" in a
 * Messenger reply and hands it to SCSP.setConfigData.
 */
package com.meltara.scsp.data;

import java.io.Serializable;

public class ConfigData implements Serializable {
    /**
     * Kept fixed so serialized copies stay compatible; changing it makes previously serialized
     * forms fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 187676846L;

    private long updateTime;

    private String kafkaParam = null;

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }


    public String getProbeId() {
        return probeId;
    }

    public void setProbeId(String probeId) {
        this.probeId = probeId;
    }

    private String probeId;//探针id

    public String getKafkaParam() {
        return kafkaParam;
    }

    public void setKafkaParam(String kafkaParam) {
        this.kafkaParam = kafkaParam;
    }

    private int enable;//(埋点配置) 是否上报   0 不上报 1 上报

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    private String ext = null;

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    private String province;
    private String city;
    private String area;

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

    private String opt;//客户名称

    public String getOpt() {
        return opt;
    }

    public void setOpt(String opt) {
        this.opt = opt;
    }


    /**
     * When this is null, AppMonitorServer logs "config is null" and skips its monitoring pass.
     */
    private MAConfigData monitorAppConfigData;

    public MAConfigData getMonitorAppConfigData() {
        return monitorAppConfigData;
    }

    public void setMonitorAppConfigData(MAConfigData monitorAppConfigData) {
        this.monitorAppConfigData = monitorAppConfigData;
    }
}
