package com.meltara.ssmp;

/**
 * The speed test's settings as the speed test controller reads them. Data back times are the
 * sample intervals in ms; 0 in any other field keeps the node's value or the tester's default.
 */
public class SSMPConfig {
    /**
     * 1000 ms gives one sample a second, and 500 gives two.
     */
    private int downloadDataBackTime = 1000;
    private int uploadDataBackTime = 1000;
    /**
     * 0 reports the speed of each interval, any other value the average since the start.
     */
    private int downloadDataBackType;
    private int uploadDataBackType;
    /**
     * 统计方式：0 线程统计流量，1 系统统计流量，2 先检测系统统计是否可用
     */
    private int downloadDataCatchType;
    private int uploadDataCatchType;
    private int downloadThreadNum;
    private int uploadThreadNum;
    /**
     * Number of pings; 0 keeps the default.
     */
    private int pingCount;
    /**
     * In seconds.
     */
    private int pingTimeOut;
    private boolean userLocalNodes;

    public int getDownloadDataBackTime() {
        return downloadDataBackTime;
    }

    public void setDownloadDataBackTime(int downloadDataBackTime) {
        this.downloadDataBackTime = downloadDataBackTime;
    }

    public int getUploadDataBackTime() {
        return uploadDataBackTime;
    }

    public void setUploadDataBackTime(int uploadDataBackTime) {
        this.uploadDataBackTime = uploadDataBackTime;
    }

    public int getDownloadDataBackType() {
        return downloadDataBackType;
    }

    public void setDownloadDataBackType(int downloadDataBackType) {
        this.downloadDataBackType = downloadDataBackType;
    }

    public int getUploadDataBackType() {
        return uploadDataBackType;
    }

    public void setUploadDataBackType(int uploadDataBackType) {
        this.uploadDataBackType = uploadDataBackType;
    }

    /**
     * From here on there are only getters. The catch types, thread counts, ping settings and
     * userLocalNodes keep 0 or false, which under the class rule means the node's value or the
     * default.
     */
    public int getDownloadDataCatchType() {
        return downloadDataCatchType;
    }

    public int getUploadDataCatchType() {
        return uploadDataCatchType;
    }

    public int getDownloadThreadNum() {
        return downloadThreadNum;
    }

    public int getUploadThreadNum() {
        return uploadThreadNum;
    }

    public int getPingCount() {
        return pingCount;
    }

    public int getPingTimeOut() {
        return pingTimeOut;
    }

    public boolean isUserLocalNodes() {
        return userLocalNodes;
    }
}
