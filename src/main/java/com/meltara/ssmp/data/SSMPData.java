/*
 * Aggregates one run's results: a ping part, a download part and an upload part, each its own
 * SSMPBaseData subtype, plus a list of per-thread run records held as Object arrays.
 */
package com.meltara.ssmp.data;

import java.io.Serializable;
import java.util.List;

public class SSMPData extends SSMPBaseData implements Serializable {
    /**
     * The setter stores the given list reference as is; nothing here copies it or checks the
     * layout of its arrays.
     */
    private List<Object[]> threadRunInfos ;
    public List<Object[]> getThreadRunInfos() {
        return threadRunInfos;
    }

    public void setThreadRunInfos(List<Object[]> threadRunInfos) {
        this.threadRunInfos = threadRunInfos;
    }

    /**
     * Each part stays null until its setter is called, so readers must handle a missing
     * measurement.
     */
    private  SSMPPingData ssmpPingData;
    private  SSMPDownData ssmpDownData;
    private  SSMPUpData ssmpUpData;

    public SSMPPingData getSsmpPingData() {
        return ssmpPingData;
    }

    public void setSsmpPingData(SSMPPingData ssmpPingData) {
        this.ssmpPingData = ssmpPingData;
    }

    public SSMPDownData getSsmpDownData() {
        return ssmpDownData;
    }

    public void setSsmpDownData(SSMPDownData ssmpDownData) {
        this.ssmpDownData = ssmpDownData;
    }

    public SSMPUpData getSsmpUpData() {
        return ssmpUpData;
    }

    public void setSsmpUpData(SSMPUpData ssmpUpData) {
        this.ssmpUpData = ssmpUpData;
    }
}
