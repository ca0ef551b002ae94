/*
 * Holds an upload measurement summary with the same shape as the download one: minimum, maximum
 * and average speed plus the individual samples. The summary fields are set independently and are
 * not derived from the speeds list here; clone returns the superclass copy.
 */
package com.meltara.ssmp.data;

import java.io.Serializable;
import java.util.List;

public class SSMPUpData extends SSMPBaseData implements Serializable, Cloneable {
    private long minSpeed;
    private long maxSpeed;
    private long avgSpeed;
    private List<Long> speeds;

    public long getMinSpeed() {
        return minSpeed;
    }

    public void setMinSpeed(long minSpeed) {
        this.minSpeed = minSpeed;
    }

    public long getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(long maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public long getAvgSpeed() {
        return avgSpeed;
    }

    public void setAvgSpeed(long avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public List<Long> getSpeeds() {
        return speeds;
    }

    public void setSpeeds(List<Long> speeds) {
        this.speeds = speeds;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
