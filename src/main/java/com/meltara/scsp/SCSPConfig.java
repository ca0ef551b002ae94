package com.meltara.scsp;

/**
 * A speed test's options that ISCSP.startSpeedTest hands on to ssmp: how often (ms) download and
 * upload report their speed, and the kind of those reports.
 */
public class SCSPConfig {
    /**
     * Report intervals in milliseconds, 0 until set.
     */
    private int downloadDataBackTime;
    private int uploadDataBackTime;
    /**
     * The report kinds have no setter here, so a config made with new keeps 0 for both.
     */
    private int downloadDataBackType;
    private int uploadDataBackType;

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

    public int getUploadDataBackType() {
        return uploadDataBackType;
    }
}
