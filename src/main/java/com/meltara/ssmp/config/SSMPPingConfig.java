/*
 * Settings for the ping step. ProcessController reads none of these values itself and passes the
 * object unchanged to Ssmping.start, so that runner decides their meaning.
 */
package com.meltara.ssmp.config;

public class SSMPPingConfig extends SSMPBaseConfig {

    /**
     * Every field defaults to zero except the run type, which defaults to 1. SSMPConfig's getter
     * supplies a fresh default object whenever none was set.
     */
    private long pingInterval = 0L; //ping时间间隔
    private int pingCount = 0; //ping数目
    private int pingMethod = 0; // ping方式
    private int pingRunType = 1;// ping运行类型
    private long maxRunTime = 0L; //最大的运行时间


    public long getPingInterval() {
        return pingInterval;
    }

    public void setPingInterval(long pingInterval) {
        this.pingInterval = pingInterval;
    }

    public int getPingCount() {
        return pingCount;
    }

    public void setPingCount(int pingCount) {
        this.pingCount = pingCount;
    }

    public int getPingMethod() {
        return pingMethod;
    }

    public void setPingMethod(int pingMethod) {
        this.pingMethod = pingMethod;
    }

    public int getPingRunType() {
        return pingRunType;
    }

    public void setPingRunType(int pingRunType) {
        this.pingRunType = pingRunType;
    }

    public long getMaxRunTime() {
        return maxRunTime;
    }

    public void setMaxRunTime(long maxRunTime) {
        this.maxRunTime = maxRunTime;
    }
}
