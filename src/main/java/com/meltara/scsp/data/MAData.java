package com.meltara.scsp.data;

import java.io.Serializable;

/**
 * One app that AppMonitorServer keeps alive, held in MAConfigData's list (stored inside the
 * Serializable ConfigData): the service to start in packageName (action, optional category),
 * the broadcast to send, and the least free memory, in percent, that starting it needs (0: any).
 */
public class MAData implements Serializable {
    /**
     * A fixed serialVersionUID keeps saved ConfigData readable after this class changes. Changing
     * it stops older saved configs from deserializing.
     */
    private static final long serialVersionUID = 187676848L;

    private String packageName;
    private String action;
    /**
     * May be null, since the category is optional.
     */
    private String category;
    private String broadcastAction;
    /**
     * Percent of free memory; 0 means no minimum.
     */
    private int minMemRate;

    public String getPackageName() {
        return packageName;
    }

    public String getAction() {
        return action;
    }

    public String getCategory() {
        return category;
    }

    public String getBroadcastAction() {
        return broadcastAction;
    }

    public int getMinMemRate() {
        return minMemRate;
    }
}
