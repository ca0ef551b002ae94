package com.meltara.ssmp.function.tcp.data;

import com.meltara.ssmp.data.SSMPPingData;

/**
 * A TCP connect test's result: the legacy ping result's connect delays in ms and attempt counts,
 * with how many of the attempts connected.
 */
public class TcpData extends SSMPPingData {
    /**
     * Attempts that connected, out of the attempt count inherited from SSMPPingData.
     */
    private int successNum;
    /**
     * Share of attempts that connected, taken from successNum.
     */
    private double successRate;

    public int getSuccessNum() {
        return successNum;
    }

    public void setSuccessNum(int successNum) {
        this.successNum = successNum;
    }

    public double getSuccessRate() {
        return successRate;
    }

    public void setSuccessRate(double successRate) {
        this.successRate = successRate;
    }
}
