/*
 * A plain mutable bean of getters and setters over an ip, a lan string, an order flag, two
 * down-link counts and a string status. Unlike ConfigData it does not implement Serializable, so
 * it cannot be passed as a Serializable extra the way ConfigData is.
 */
package com.meltara.scsp.data;

public class SSOPCacheData {
    private String ip;
    private String lan;
    private boolean hasOrder;
    private int cDown;//级联下联数
    private int mDown;//下联数




    private String status;


    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getLan() {
        return lan;
    }

    public void setLan(String lan) {
        this.lan = lan;
    }

    public boolean isHasOrder() {
        return hasOrder;
    }

    public void setHasOrder(boolean hasOrder) {
        this.hasOrder = hasOrder;
    }

    public int getcDown() {
        return cDown;
    }

    public void setcDown(int cDown) {
        this.cDown = cDown;
    }

    public int getmDown() {
        return mDown;
    }

    public void setmDown(int mDown) {
        this.mDown = mDown;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
