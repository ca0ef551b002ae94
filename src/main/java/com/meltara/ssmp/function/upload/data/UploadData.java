/*
 * Mirrors DownloadData field for field for the upload direction and computes nothing itself. The
 * two types share no parent, so code handling both must treat them separately.
 */
package com.meltara.ssmp.function.upload.data;

import java.util.List;

/**
 * Upload test result: minimum, average and maximum speed in bytes per second, and every sample.
 */
public class UploadData {

    private long minSpeed;
    private long avgSpeed;
    private long maxSpeed;
    private List<Long> speeds;

    /**
     * Leaves every speed at 0 and the speeds list null until set.
     */
    public UploadData() {
    }

    /**
     * Keeps the caller's list reference rather than a copy, so later edits to that list show
     * through getSpeeds.
     */
    public UploadData(long minSpeed, long avgSpeed, long maxSpeed, List<Long> speeds) {
        this.minSpeed = minSpeed;
        this.avgSpeed = avgSpeed;
        this.maxSpeed = maxSpeed;
        this.speeds = speeds;
    }

    public long getMinSpeed() {
        return minSpeed;
    }

    public void setMinSpeed(long minSpeed) {
        this.minSpeed = minSpeed;
    }

    public long getAvgSpeed() {
        return avgSpeed;
    }

    public void setAvgSpeed(long avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public long getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(long maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public List<Long> getSpeeds() {
        return speeds;
    }

    public void setSpeeds(List<Long> speeds) {
        this.speeds = speeds;
    }

    @Override
    public String toString() {
        return "UploadData{min=" + minSpeed + ", avg=" + avgSpeed + ", max=" + maxSpeed + ", speeds=" + speeds + "}";
    }
}
