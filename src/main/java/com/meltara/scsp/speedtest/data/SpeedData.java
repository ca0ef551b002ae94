/*
 * A mutable holder with one getter and one setter per field and no checks, so each value is kept
 * exactly as set and reads as 0, 0.0 or null until a setter runs. Its toString lists the ten
 * fields in declaration order.
 */
package com.meltara.scsp.speedtest.data;

/**
 * A finished speed test: ping delay (ms), the server tested against, the test type, the
 * bandwidth tier (Mbit/s), and per direction the test time (s), the bytes moved and the speed
 * (bytes per second).
 */
public class SpeedData {

    /**
     * Kept as a double so fractional milliseconds survive, while the two test times below are
     * whole seconds.
     */
    private double pingTime;
    private String testServer;
    private String testType;
    private int bandwidth;
    private int downloadTime;
    /**
     * Byte counts are long because a transfer past 2,147,483,647 bytes (about 2 GiB) would
     * overflow an int.
     */
    private long downloadSize;
    /**
     * Bytes per second, while bandwidth is Mbit/s: divide by 125,000 to compare, so 12,500,000 B/s
     * is 100 Mbit/s.
     */
    private long downloadSpeed;
    private int uploadTime;
    private long uploadSize;
    private long uploadSpeed;

    public double getPingTime() {
        return pingTime;
    }

    public void setPingTime(double pingTime) {
        this.pingTime = pingTime;
    }

    public String getTestServer() {
        return testServer;
    }

    public void setTestServer(String testServer) {
        this.testServer = testServer;
    }

    public String getTestType() {
        return testType;
    }

    public void setTestType(String testType) {
        this.testType = testType;
    }

    public int getBandwidth() {
        return bandwidth;
    }

    public void setBandwidth(int bandwidth) {
        this.bandwidth = bandwidth;
    }

    public int getDownloadTime() {
        return downloadTime;
    }

    public void setDownloadTime(int downloadTime) {
        this.downloadTime = downloadTime;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    public long getDownloadSpeed() {
        return downloadSpeed;
    }

    public void setDownloadSpeed(long downloadSpeed) {
        this.downloadSpeed = downloadSpeed;
    }

    public int getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(int uploadTime) {
        this.uploadTime = uploadTime;
    }

    public long getUploadSize() {
        return uploadSize;
    }

    public void setUploadSize(long uploadSize) {
        this.uploadSize = uploadSize;
    }

    public long getUploadSpeed() {
        return uploadSpeed;
    }

    public void setUploadSpeed(long uploadSpeed) {
        this.uploadSpeed = uploadSpeed;
    }

    @Override
    public String toString() {
        // Plain string concatenation, so a null testServer or testType prints as the text null
        // rather than throwing.
        return "SpeedData{pingTime=" + pingTime + ", testServer=" + testServer + ", testType=" + testType
                + ", bandwidth=" + bandwidth + ", downloadTime=" + downloadTime + ", downloadSize=" + downloadSize
                + ", downloadSpeed=" + downloadSpeed + ", uploadTime=" + uploadTime + ", uploadSize=" + uploadSize
                + ", uploadSpeed=" + uploadSpeed + "}";
    }
}
