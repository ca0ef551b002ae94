package com.meltara.ssmp.function.tcp.data;

/**
 * A TCP connect test's result: connect delays in ms, and how many of the attempts connected.
 */
public class TcpData {
    private String host;
    private int totalNum;
    private int successNum;
    private int lostNum;
    private double successRate;
    private int minDelayTime;
    private int avgDelayTime;
    private int maxDelayTime;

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

    public int getSuccessNum() {
        return successNum;
    }

    public void setSuccessNum(int successNum) {
        this.successNum = successNum;
    }

    public int getLostNum() {
        return lostNum;
    }

    public void setLostNum(int lostNum) {
        this.lostNum = lostNum;
    }

    public double getSuccessRate() {
        return successRate;
    }

    public void setSuccessRate(double successRate) {
        this.successRate = successRate;
    }

    public int getMinDelayTime() {
        return minDelayTime;
    }

    public void setMinDelayTime(int minDelayTime) {
        this.minDelayTime = minDelayTime;
    }

    public int getAvgDelayTime() {
        return avgDelayTime;
    }

    public void setAvgDelayTime(int avgDelayTime) {
        this.avgDelayTime = avgDelayTime;
    }

    public int getMaxDelayTime() {
        return maxDelayTime;
    }

    public void setMaxDelayTime(int maxDelayTime) {
        this.maxDelayTime = maxDelayTime;
    }
}
