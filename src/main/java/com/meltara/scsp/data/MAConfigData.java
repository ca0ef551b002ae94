/*
 * App-monitoring settings nested in ConfigData. AppMonitorServer acts only when status is 1 and at
 * least interval milliseconds have passed since its last pass, and then walks apps in list order.
 */
package com.meltara.scsp.data;

import java.io.Serializable;
import java.util.List;

public class MAConfigData implements Serializable {
    private static final long serialVersionUID = 187676847L;

    private long interval;//毫秒
    private int status;//是否打开，0不打开，1打开

    /**
     * A null or empty list still counts as a completed pass, so AppMonitorServer advances its
     * stored last-run time.
     */
    private List<MAData> apps;

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public List<MAData> getApps() {
        return apps;
    }

    public void setApps(List<MAData> apps) {
        this.apps = apps;
    }
}
