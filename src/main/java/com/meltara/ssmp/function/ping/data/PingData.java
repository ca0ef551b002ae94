/*
 * Holds one ping's summary as doubles filled in through setters. The class does no arithmetic, so
 * shake and lostRate are stored exactly as the code filling it computed them.
 */
package com.meltara.ssmp.function.ping.data;

/**
 * A ping's result: delays in ms (the first reply's, min, avg, max and their mean deviation,
 * "shake") and the lost share in percent.
 */
public class PingData {
    private String host;
    private double firstTime;
    /**
     * The lost share is a percentage, so 1 lost of 4 sent is stored as 25.0, not 0.25.
     */
    private double lostRate;
    private double minDelayTime;
    private double avgDelayTime;
    private double maxDelayTime;
    /**
     * This is the mean deviation of the delays: for example, delays of 10, 20 and 30 ms (avg 20)
     * give (10+0+10)/3 ≈ 6.67.
     */
    private double shake;

    public void setHost(String host) {
        this.host = host;
    }

    public void setFirstTime(double firstTime) {
        this.firstTime = firstTime;
    }

    public double getLostRate() {
        return lostRate;
    }

    public void setLostRate(double lostRate) {
        this.lostRate = lostRate;
    }

    public double getMinDelayTime() {
        return minDelayTime;
    }

    public void setMinDelayTime(double minDelayTime) {
        this.minDelayTime = minDelayTime;
    }

    public double getAvgDelayTime() {
        return avgDelayTime;
    }

    public void setAvgDelayTime(double avgDelayTime) {
        this.avgDelayTime = avgDelayTime;
    }

    public double getMaxDelayTime() {
        return maxDelayTime;
    }

    public void setMaxDelayTime(double maxDelayTime) {
        this.maxDelayTime = maxDelayTime;
    }

    public double getShake() {
        return shake;
    }

    public void setShake(double shake) {
        this.shake = shake;
    }

    /**
     * This is the only place host and firstTime can be read back, since neither has a getter.
     */
    @Override
    public String toString() {
        return "PingData{host=" + host + ", firstTime=" + firstTime + ", lostRate=" + lostRate + ", min=" + minDelayTime
                + ", avg=" + avgDelayTime + ", max=" + maxDelayTime + ", shake=" + shake + "}";
    }
}
