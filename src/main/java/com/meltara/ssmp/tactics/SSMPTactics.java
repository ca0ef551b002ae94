/*
 * Groups one speed-test plan: a score, a speed type, option fields and an upload rate, plus the
 * lists of download, upload and ping tactics to run. It extends SSMPBaseData rather than
 * SSMPBaseTactics, so it travels as a data object alongside the tactics it holds. The fixed
 * serialVersionUID keeps serialized instances readable after fields change compatibly.
 */
package com.meltara.ssmp.tactics;

import com.meltara.ssmp.data.SSMPBaseData;

import java.util.List;

public class SSMPTactics extends SSMPBaseData {
    private static final long serialVersionUID = 18767837664L;

    private double score;
    private int speedType;
    private int optTest;
    /**
     * optRate defaults to an empty string rather than null.
     */
    private String optRate = "";
    /**
     * upBdRate defaults to 0.1, while the three tactics lists start as null until set.
     */
    private double upBdRate = 0.1;
    private List<SSMPDownTactics> ssmpDownTactics;
    private List<SSMPUpTactics> ssmpUpTactics;
    /**
     * These are the SSMPPingTactics that TcpPing casts its list argument to.
     */
    private List<SSMPPingTactics> ssmpPingTactics;

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public int getSpeedType() {
        return speedType;
    }

    public void setSpeedType(int speedType) {
        this.speedType = speedType;
    }

    public int getOptTest() {
        return optTest;
    }

    public void setOptTest(int optTest) {
        this.optTest = optTest;
    }

    public String getOptRate() {
        return optRate;
    }

    public void setOptRate(String optRate) {
        this.optRate = optRate;
    }

    public double getUpBdRate() {
        return upBdRate;
    }

    public void setUpBdRate(double upBdRate) {
        this.upBdRate = upBdRate;
    }

    public List<SSMPDownTactics> getSsmpDownTactics() {
        return ssmpDownTactics;
    }

    public void setSsmpDownTactics(List<SSMPDownTactics> ssmpDownTactics) {
        this.ssmpDownTactics = ssmpDownTactics;
    }

    public List<SSMPUpTactics> getSsmpUpTactics() {
        return ssmpUpTactics;
    }

    public void setSsmpUpTactics(List<SSMPUpTactics> ssmpUpTactics) {
        this.ssmpUpTactics = ssmpUpTactics;
    }

    public List<SSMPPingTactics> getSsmpPingTactics() {
        return ssmpPingTactics;
    }

    public void setSsmpPingTactics(List<SSMPPingTactics> ssmpPingTactics) {
        this.ssmpPingTactics = ssmpPingTactics;
    }
}
