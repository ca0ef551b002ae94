/*
 * Settings for the upload step, shaped like the download settings. ProcessController uses the test
 * type and test method to pick a runner and passes this object on to it.
 */
package com.meltara.ssmp.config;

public class SSMPUpConfig extends SSMPBaseConfig {

    private int speedDataBackTime = 1000; //测速返回间隔
    private int backDataType = 0; //返回类型
    private int threadNum = 0; //线程数目
    /**
     * The value 1 selects UDP, which the controller reports as not open. Every other value,
     * including the default 2, selects TCP.
     */
    private int speedTestMethod = 2; // 速度测试方式
    private int catchType = 0; //采样类型
    /**
     * 1 selects FULL and 2 selects MISS. Other values choose MISS only when NetUtil reports a
     * mobile network, otherwise FULL. MISS uploads report a not-open error instead of running.
     */
    private int speedTestType = 1;//测速方式 FULL全量包，MISS采样包
    private int upTime = -1;//上传测试的时间
    private int ignoreTime = -1;//忽略的时间

    public int getSpeedDataBackTime() {
        return speedDataBackTime;
    }

    public void setSpeedDataBackTime(int speedDataBackTime) {
        this.speedDataBackTime = speedDataBackTime;
    }

    public int getBackDataType() {
        return backDataType;
    }

    public void setBackDataType(int backDataType) {
        this.backDataType = backDataType;
    }

    public int getThreadNum() {
        return threadNum;
    }

    public void setThreadNum(int threadNum) {
        this.threadNum = threadNum;
    }

    public int getSpeedTestMethod() {
        return speedTestMethod;
    }

    public void setSpeedTestMethod(int speedTestMethod) {
        this.speedTestMethod = speedTestMethod;
    }

    public int getCatchType() {
        return catchType;
    }

    public void setCatchType(int catchType) {
        this.catchType = catchType;
    }

    public int getSpeedTestType() {
        return speedTestType;
    }

    public void setSpeedTestType(int speedTestType) {
        this.speedTestType = speedTestType;
    }

    public int getUpTime() {
        return upTime;
    }

    public void setUpTime(int upTime) {
        this.upTime = upTime;
    }

    public int getIgnoreTime() {
        return ignoreTime;
    }

    public void setIgnoreTime(int ignoreTime) {
        this.ignoreTime = ignoreTime;
    }
}
