/*
 * Holds a ping summary for one host: how many probes were counted and lost, the minimum, maximum
 * and average delay, and mdev, all as ints. No derived values are stored, so a caller computing a
 * loss ratio from lostNum and totalNum must handle a totalNum of zero; for example 2 lost of 20
 * gives 0.1.
 */
package com.meltara.ssmp.data;

import java.io.Serializable;

public class SSMPPingData extends SSMPBaseData  implements Serializable, Cloneable{
    private String host;
    private int totalNum;
    private int lostNum;
    private int minDelayTime;
    private int maxDelayTime;
    private int avgDelayTime;
    private int mdev;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getTotalNum() {
        return totalNum;
    }

    public void setTotalNum(int totalNum) {
        this.totalNum = totalNum;
    }

    public int getLostNum() {
        return lostNum;
    }

    public void setLostNum(int lostNum) {
        this.lostNum = lostNum;
    }

    public int getMinDelayTime() {
        return minDelayTime;
    }

    public void setMinDelayTime(int minDelayTime) {
        this.minDelayTime = minDelayTime;
    }

    public int getMaxDelayTime() {
        return maxDelayTime;
    }

    public void setMaxDelayTime(int maxDelayTime) {
        this.maxDelayTime = maxDelayTime;
    }

    public int getAvgDelayTime() {
        return avgDelayTime;
    }

    public void setAvgDelayTime(int avgDelayTime) {
        this.avgDelayTime = avgDelayTime;
    }

    public int getMdev() {
        return mdev;
    }

    public void setMdev(int mdev) {
        this.mdev = mdev;
    }

    /**
     * Only widens clone to public and returns the superclass copy; no field gets extra copying
     * here.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
