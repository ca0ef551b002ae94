/*
 * Plain holder of seven strings from an operator lookup, each null until set; setters store values
 * unchecked, so a code and its name (province, city) match only if the caller sets both from the
 * same answer.
 */
package com.meltara.basis.function.operator.data;

/**
 * The operator query's answer for the device's IP: carrier type and name, province and city.
 */
public class OperatorData {

    private String ip;

    /**
     * Carrier type kept next to optName; both are stored as the answer gave them, with no mapping
     * between them.
     */
    private String optType;

    private String optName;

    private String provinceCode;

    private String provinceName;

    private String cityCode;

    private String cityName;

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getOptType() {
        return optType;
    }

    public void setOptType(String optType) {
        this.optType = optType;
    }

    public String getOptName() {
        return optName;
    }

    public void setOptName(String optName) {
        this.optName = optName;
    }

    public String getProvinceCode() {
        return provinceCode;
    }

    public void setProvinceCode(String provinceCode) {
        this.provinceCode = provinceCode;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public void setProvinceName(String provinceName) {
        this.provinceName = provinceName;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }
}
