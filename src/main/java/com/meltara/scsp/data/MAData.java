package com.meltara.scsp.data;

import java.io.Serializable;

/**
 * One app that AppMonitorServer keeps alive, held in MAConfigData's list (stored inside the
 * Serializable ConfigData); its members come with AppMonitorServer, their only reader.
 */
public class MAData implements Serializable {
    private static final long serialVersionUID = 187676848L;
}
