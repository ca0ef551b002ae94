/*
 * Holds the service's reply as plain fields filled through setters. The query, speed-up and
 * stop-speed-up listeners all receive this one type.
 */
package com.meltara.ssop.function.speedup.data;

import com.meltara.ssop.function.product.data.ProductData;

import java.util.List;

/**
 * 提速订单服务的应答：errcode，data 中的提速状态，以及产品列表
 */
public class SpeedupData {

    private String spid;

    private String uid;

    /**
     * The error code is text, so a check against a code compares strings, not numbers.
     */
    private String errcode;

    // "speed-on" while a speed-up runs
    private String status;

    // the speed-up's download rate, Mbit/s
    private int m_down;

    // the speed-up's end time
    private String e_time;

    private List<ProductData> products;

    public void setSpid(String spid) {
        this.spid = spid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    /**
     * A status of speed-on marks a running speed-up; compare with equals, since the value is a
     * string.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getM_down() {
        return m_down;
    }

    public void setM_down(int m_down) {
        this.m_down = m_down;
    }

    public void setE_time(String e_time) {
        this.e_time = e_time;
    }

    public List<ProductData> getProducts() {
        return products;
    }

    public void setProducts(List<ProductData> products) {
        this.products = products;
    }

    /**
     * This is the only place spid, uid and e_time can be read back, as they have setters but no
     * getters.
     */
    @Override
    public String toString() {
        return "SpeedupData{spid=" + spid + ", uid=" + uid + ", errcode=" + errcode + ", status=" + status
                + ", m_down=" + m_down + ", e_time=" + e_time + ", products=" + products + "}";
    }
}
